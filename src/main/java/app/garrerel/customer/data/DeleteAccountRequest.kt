/*
 * Pairs the current password with a deletion flag that defaults to true.
 */
package app.garrerel.customer.data

data class DeleteAccountRequest(
    val currentPassword: String,
    val confirmDeletion: Boolean = true,
)
