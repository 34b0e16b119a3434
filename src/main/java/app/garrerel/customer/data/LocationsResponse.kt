/*
 * Wraps a list of operator locations, which is empty when none are given.
 */
package app.garrerel.customer.data

data class LocationsResponse(val locations: List<OperatorLocation> = emptyList())
