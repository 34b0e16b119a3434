/*
 * A named menu category holding its items, with an empty list by default.
 */
package app.garrerel.customer.data

data class MenuCategoryDto(
    val id: Int,
    val name: String,
    val items: List<MenuItemDto> = emptyList(),
)
