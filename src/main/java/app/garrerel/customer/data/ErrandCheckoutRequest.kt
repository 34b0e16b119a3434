/*
 * Describes one errand order sent at checkout, with pickup and delivery addresses and their
 * coordinates, the requested items and their budget, optional instructions, and a payment method
 * that defaults to "cash".
 */
package app.garrerel.customer.data

data class ErrandCheckoutRequest(
    val checkoutRequestId: String,
    val pickupAddress: String,
    val pickupLatitude: Double,
    val pickupLongitude: Double,
    val deliveryAddress: String,
    val deliveryLatitude: Double,
    val deliveryLongitude: Double,
    val itemsRequested: String,
    val itemBudget: Double,
    val deliveryInstructions: String? = null,
    val paymentMethod: String = "cash",
)
