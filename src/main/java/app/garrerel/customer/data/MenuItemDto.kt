/*
 * Item data used for pricing and for the sold-out check before an item is added to a cart.
 */
package app.garrerel.customer.data

/**
 * When roundingMode is "unit_up_peso" and basePriceBasisUnits is set, pricing uses basis units:
 * 1,234,567 becomes 123 centavos, then rounds up to 200.
 */
data class MenuItemDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val imageUrl: String? = null,
    val available: Boolean = true,
    val startingPriceCentavos: Long,
    val optionGroups: List<OptionGroupDto> = emptyList(),
    val roundingMode: String? = null,
    val basePriceBasisUnits: Long? = null,
)
