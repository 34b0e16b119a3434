/*
 * Holds an address with required coordinates, while instructions may be null.
 */
package app.garrerel.customer.data

data class DeliveryDto(
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val instructions: String? = null,
)
