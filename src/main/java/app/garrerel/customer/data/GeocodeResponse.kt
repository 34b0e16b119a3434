/*
 * Lists geocoding matches; results is an empty list when constructed without them.
 */
package app.garrerel.customer.data

data class GeocodeResponse(
    val results: List<GeocodeResultDto> = emptyList(),
)
