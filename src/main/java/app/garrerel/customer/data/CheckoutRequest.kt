/*
 * Bundles the cart lines with a delivery address and coordinates for checkout; payment defaults to
 * "cash", while instructions and coupon code stay null unless given.
 */
package app.garrerel.customer.data

data class CheckoutRequest(
    val checkoutRequestId: String,
    val lines: List<CheckoutLineRequest>,
    val deliveryAddress: String,
    val latitude: Double,
    val longitude: Double,
    val deliveryInstructions: String? = null,
    val paymentMethod: String = "cash",
    val couponCode: String? = null,
)
