/*
 * A zero-argument function object that asks onQuantity to set the captured line to one less than
 * its quantity.
 */
package app.garrerel.customer.ui.screens

import app.garrerel.customer.data.CartLine

private class DecrementQuantityAction(
    private val onQuantity: (String, Int) -> Unit,
    private val line: CartLine,
) : () -> Unit {
    override fun invoke() {
        // A quantity of 1 sends 0, and onQuantity decides what that means.
        onQuantity(line.signature, line.quantity - 1)
    }
}
