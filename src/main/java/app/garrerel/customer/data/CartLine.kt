/*
 * A cart line priced in whole centavos, with a derived line total.
 */
package app.garrerel.customer.data

/**
 * One cart line; signature is merchant, item and sorted option ids, so equal choices share a line.
 */
data class CartLine(
    val signature: String,
    val merchantId: String,
    val merchantName: String,
    val itemId: String,
    val itemName: String,
    val quantity: Int,
    val optionIds: List<Int> = emptyList(),
    val optionNames: List<String> = emptyList(),
    val unitPriceCentavos: Long,
) {
    /**
     * Recomputed on each read in Long: unit 12550 with quantity 2 gives 25100.
     */
    val lineTotalCentavos: Long get() = unitPriceCentavos * quantity
}
