/*
 * Holds a customer's registration details, including password and its confirmation; acceptedTerms
 * defaults to true when omitted.
 */
package app.garrerel.customer.data

data class CustomerRegisterRequest(
    val tenantId: String,
    val name: String,
    val phone: String,
    val email: String?,
    val password: String,
    val passwordConfirmation: String,
    val deviceName: String,
    val acceptedTerms: Boolean = true,
)
