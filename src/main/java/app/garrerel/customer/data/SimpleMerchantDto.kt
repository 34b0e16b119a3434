/*
 * A merchant reduced to its id and display name.
 */
package app.garrerel.customer.data

data class SimpleMerchantDto(
    val id: String,
    val name: String,
)
