/*
 * Maps a full height to minus half of it, as a reusable Int function object.
 */
package app.garrerel.customer.ui.screens

internal object NegatedHalfHeightOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        // Unary minus applies before the division, so 5 gives -2. Int.MIN_VALUE negates to itself.
        return -fullHeight / 2
    }
}
