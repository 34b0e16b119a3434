/*
 * One order line item; priceCentavos defaults to zero, but lineTotalCentavos has no default and
 * must be given.
 */
package app.garrerel.customer.data

data class CustomerOrderItemDto(
    val id: Long,
    val name: String,
    val quantity: Int,
    val priceCentavos: Long = 0,
    val options: List<String> = emptyList(),
    val notes: String? = null,
    val lineTotalCentavos: Long,
)
