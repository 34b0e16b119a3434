/*
 * Holds one order status entry; only status and label are required.
 */
package app.garrerel.customer.data

data class OrderHistoryDto(
    val status: String,
    val label: String,
    val note: String? = null,
    val actorRole: String? = null,
    val createdAt: String? = null
)
