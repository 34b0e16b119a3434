/*
 * A zero-argument function object that passes the captured line's signature to onRemove when it is
 * invoked.
 */
package app.garrerel.customer.ui.screens

import app.garrerel.customer.data.CartLine

private class RemoveLineAction(
    private val onRemove: (String) -> Unit,
    private val line: CartLine,
) : () -> Unit {
    override fun invoke() {
        onRemove(line.signature)
    }
}
