/*
 * Pairs a message string with a customer order as one checkout result.
 */
package app.garrerel.customer.data

data class CheckoutResponse(
    val message: String,
    val order: CustomerOrderDto,
)
