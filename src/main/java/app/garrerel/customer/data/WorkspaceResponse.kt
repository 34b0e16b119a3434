/*
 * Groups customer, tenant, summary, and address and coupon lists defaulting to empty.
 */
package app.garrerel.customer.data

data class WorkspaceResponse(
    val customer: CustomerDto,
    val tenant: TenantDto,
    val summary: CustomerSummaryDto,
    val addresses: List<CustomerAddressDto> = emptyList(),
    val coupons: List<CouponDto> = emptyList(),
)
