/*
 * Carries one cart line: an item id, a quantity and selected option ids, which default to an empty
 * list.
 */
package app.garrerel.customer.data

data class CheckoutLineRequest(
    val itemId: String,
    val quantity: Int,
    val optionIds: List<Int> = emptyList(),
)
