/*
 * Carries the current password, a new password and its confirmation; nothing is checked here.
 */
package app.garrerel.customer.data

data class PasswordRequest(
    val currentPassword: String,
    val password: String,
    val passwordConfirmation: String,
)
