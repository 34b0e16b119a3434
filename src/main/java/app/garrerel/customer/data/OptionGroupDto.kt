/*
 * Describes an option group whose defaults allow zero to one choice, with kind "addon" and no
 * options.
 */
package app.garrerel.customer.data

data class OptionGroupDto(
    val id: Int,
    val name: String,
    val kind: String = "addon",
    val minimumChoices: Int = 0,
    val maximumChoices: Int = 1,
    val options: List<MenuOptionDto> = emptyList()
)
