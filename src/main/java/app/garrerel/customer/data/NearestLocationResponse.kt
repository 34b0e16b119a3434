/*
 * Holds an optional single location, a location list that defaults to empty, and a message.
 */
package app.garrerel.customer.data

data class NearestLocationResponse(
    val nearest: OperatorLocation? = null,
    val locations: List<OperatorLocation> = emptyList(),
    val message: String? = null
)
