/*
 * Holds one support case event; only id and type must be given.
 */
package app.garrerel.customer.data

data class SupportCaseEventDto(
    val id: Long,
    val type: String,
    val message: String? = null,
    val actorName: String? = null,
    val actorRole: String? = null,
    val createdAt: String? = null,
)
