/*
 * A tenant's storefront with its merchants, defaulting to none, plus its response wrapper.
 */
package app.garrerel.customer.data

data class StorefrontDto(
    val tenant: TenantDto,
    val merchants: List<MerchantSummaryDto> = emptyList(),
)

data class StorefrontResponse(val storefront: StorefrontDto)
