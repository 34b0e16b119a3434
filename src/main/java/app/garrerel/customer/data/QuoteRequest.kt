/*
 * Sends line items with coordinates; couponCode defaults to null when omitted.
 */
package app.garrerel.customer.data

data class QuoteRequest(
    val lines: List<CheckoutLineRequest>,
    val latitude: Double,
    val longitude: Double,
    val couponCode: String? = null,
)
