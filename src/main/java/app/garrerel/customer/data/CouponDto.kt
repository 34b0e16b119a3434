/*
 * Describes a coupon; its minimum order in centavos defaults to zero and its expiry to null.
 */
package app.garrerel.customer.data

data class CouponDto(
    val id: Long,
    val code: String,
    val label: String,
    val minimumOrderCentavos: Long = 0,
    val expiresAt: String? = null,
)
