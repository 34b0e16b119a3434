/*
 * Wraps one merchant's detail record under a single field named merchant.
 */
package app.garrerel.customer.data

data class MerchantResponse(
    val merchant: MerchantDetailDto,
)
