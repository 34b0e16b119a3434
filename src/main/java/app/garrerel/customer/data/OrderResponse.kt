/*
 * Wraps a single order together with an optional message.
 */
package app.garrerel.customer.data

data class OrderResponse(
    val order: CustomerOrderDto,
    val message: String? = null
)
