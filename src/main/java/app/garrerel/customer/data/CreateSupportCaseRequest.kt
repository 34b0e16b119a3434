/*
 * Holds an order id with a category, a desired resolution and a description, all required strings.
 */
package app.garrerel.customer.data

data class CreateSupportCaseRequest(
    val orderId: String,
    val category: String,
    val desiredResolution: String,
    val description: String,
)
