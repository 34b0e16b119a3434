/*
 * Customer identity, where phone is required but email may be null.
 */
package app.garrerel.customer.data

data class CustomerDto(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String,
)
