/*
 * Holds a priced errand quote, with money in whole centavos as Long and distance in kilometres.
 */
package app.garrerel.customer.data

data class ErrandQuoteDto(
    val itemBudgetCentavos: Long,
    val errandFeeCentavos: Long,
    val distanceKm: Double,
    val deliveryFeeCentavos: Long,
    val customerTotalCentavos: Long,
)
