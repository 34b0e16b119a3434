/*
 * Money amounts are whole centavos held as Long; distance is kilometres as Double.
 */
package app.garrerel.customer.data

data class QuoteDto(
    val distanceKm: Double,
    val itemsTotalCentavos: Long,
    val deliveryFeeCentavos: Long,
    val discountCentavos: Long,
    val customerTotalCentavos: Long,
)
