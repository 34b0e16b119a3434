/*
 * Holds one alert's fields for notification; only id, type, title and message are required.
 */
package app.garrerel.customer.notifications

data class CustomerOrderAlert(
    val id: String,
    val type: String,
    val title: String,
    val message: String,
    val orderId: String? = null,
    val createdAt: String? = null,
    val action: String? = null,
    val imageUrl: String? = null
)
