/*
 * One customer alert record; only id, type, title and message are required, the others default.
 */
package app.garrerel.customer.data

data class CustomerAlertDto(
    val id: String,
    val type: String,
    val title: String,
    val message: String,
    val orderId: String? = null,
    val createdAt: String? = null,
    val isRead: Boolean = false,
    val action: String? = null,
    val imageUrl: String? = null,
)
