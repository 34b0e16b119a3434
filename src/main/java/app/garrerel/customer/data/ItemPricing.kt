package app.garrerel.customer.data

/**
 * Unit price for a menu item with the given option ids selected. Items using the
 * "unit_up_peso" rounding mode are priced from basis units and rounded up to a whole peso.
 */
fun selectedItemUnitPrice(item: MenuItemDto, selected: Set<Int>): Long {
    val variantGroup = item.optionGroups.firstOrNull { it.kind == "variant" }
    val selectedVariant = variantGroup?.options?.firstOrNull { it.id in selected }
    val selectedAddons = item.optionGroups
        .filter { it.kind != "variant" }
        .flatMap { it.options }
        .filter { it.id in selected }

    if (item.roundingMode == "unit_up_peso" && item.basePriceBasisUnits != null) {
        val basisUnits = if (selectedVariant == null) item.basePriceBasisUnits else selectedVariant.priceBasisUnits
        val addonUnits = selectedAddons.map { it.priceBasisUnits }
        // A missing basis price on the chosen variant or any addon stops pricing instead of
        // falling back to centavos.
        if (basisUnits == null || addonUnits.any { it == null }) {
            throw IllegalArgumentException("Please refresh this menu to get the latest item prices.")
        }
        val totalUnits = basisUnits + addonUnits.sumOf { it!! }
        // 10,000 basis units per centavo, rounded to the nearest centavo
        val centavos = (totalUnits + 5_000) / 10_000
        return ((centavos + 99) / 100) * 100
    }

    val base = selectedVariant?.priceCentavos ?: item.startingPriceCentavos
    return base + selectedAddons.sumOf { it.priceCentavos }
}

fun refreshCartPrices(lines: List<CartLine>, merchant: MerchantDetailDto): List<CartLine> {
    val itemsById = merchant.categories.flatMap { it.items }.associateBy { it.id }
    return lines.map { line ->
        val item = itemsById[line.itemId]?.takeIf { line.merchantId == merchant.id }
            ?: return@map line
        val optionIds = line.optionIds.toSet()
        val options = item.optionGroups.flatMap { it.options }.filter { it.id in optionIds }
        // Removed or repeated option ids keep the old line and price.
        if (options.size != line.optionIds.size) return@map line
        // This can throw when basis prices are missing.
        line.copy(
            itemName = item.name,
            optionNames = options.map { it.name },
            unitPriceCentavos = selectedItemUnitPrice(item, optionIds),
        )
    }
}
