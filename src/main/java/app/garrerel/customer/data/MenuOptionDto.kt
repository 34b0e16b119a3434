/*
 * A selectable option priced in centavos, or in basis units for "unit_up_peso" items.
 */
package app.garrerel.customer.data

/**
 * If a selected option has a null priceBasisUnits on such an item, pricing throws and asks for a
 * menu refresh.
 */
data class MenuOptionDto(
    val id: Int,
    val name: String,
    val priceCentavos: Long = 0,
    val priceBasisUnits: Long? = null,
)
