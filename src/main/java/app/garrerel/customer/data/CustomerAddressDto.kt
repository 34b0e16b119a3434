/*
 * Holds one address with a label and coordinates; instructions default to null and isDefault to
 * false.
 */
package app.garrerel.customer.data

data class CustomerAddressDto(
    val id: Long,
    val label: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val instructions: String? = null,
    val isDefault: Boolean = false,
)
