/*
 * Holds one geocoding match, a display label with its latitude and longitude.
 */
package app.garrerel.customer.data

data class GeocodeResultDto(
    val label: String,
    val latitude: Double,
    val longitude: Double,
)
