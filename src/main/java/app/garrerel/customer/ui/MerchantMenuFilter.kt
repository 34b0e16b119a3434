/*
 * Filters a menu by a case-insensitive search over item names and descriptions, dropping
 * categories with no matching item; a blank search keeps every non-empty category.
 * validMerchantCategoryId keeps the selected id only while a category with that id remains, else
 * returns null.
 */
package app.garrerel.customer.ui

import app.garrerel.customer.data.MenuCategoryDto

internal fun matchingMerchantCategories(categories: List<MenuCategoryDto>, search: String): List<MenuCategoryDto> {
    val query = search.trim()
    return categories.mapNotNull { category ->
        val items = category.items.filter { item ->
            query.isEmpty() ||
                item.name.contains(query, ignoreCase = true) ||
                item.description.orEmpty().contains(query, ignoreCase = true)
        }
        if (items.isEmpty()) null else category.copy(items = items)
    }
}

internal fun validMerchantCategoryId(selectedId: Int?, categories: List<MenuCategoryDto>): Int? =
    selectedId?.takeIf { id -> categories.any { it.id == id } }
