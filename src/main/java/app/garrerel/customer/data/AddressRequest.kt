/*
 * Request and response bodies for saving addresses; a response carries a message plus one address,
 * a list defaulting to empty, or neither.
 */
package app.garrerel.customer.data

data class AddressRequest(
    val label: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val instructions: String? = null,
    val isDefault: Boolean = false,
)

data class AddressResponse(
    val message: String,
    val address: CustomerAddressDto? = null,
    val addresses: List<CustomerAddressDto> = emptyList(),
)
