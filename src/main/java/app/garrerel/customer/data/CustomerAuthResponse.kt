/*
 * Auth result holding token type, access token and expiry, plus the customer and tenant.
 */
package app.garrerel.customer.data

data class CustomerAuthResponse(
    val tokenType: String,
    val accessToken: String,
    val expiresAt: String,
    val customer: CustomerDto,
    val tenant: TenantDto,
)
