/*
 * Holds a rider's name; phone, photo, coordinates, location time and plate are optional and
 * default to null, and rating defaults to 0.0.
 */
package app.garrerel.customer.data

data class CustomerRiderDto(
    val name: String,
    val phone: String? = null,
    val photoUrl: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationUpdatedAt: String? = null,
    val ratingAverage: Double = 0.0,
    val plateNumber: String? = null,
)
