/*
 * Gives the pickup and delivery coordinates and item budget for pricing an errand, with the budget
 * as a Double rather than centavos.
 */
package app.garrerel.customer.data

data class ErrandQuoteRequest(
    val pickupLatitude: Double,
    val pickupLongitude: Double,
    val deliveryLatitude: Double,
    val deliveryLongitude: Double,
    val itemBudget: Double,
)
