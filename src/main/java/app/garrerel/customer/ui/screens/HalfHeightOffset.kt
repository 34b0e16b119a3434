/*
 * Maps a full height to half of it, as a reusable Int function object.
 */
package app.garrerel.customer.ui.screens

internal object HalfHeightOffset : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        // Integer division truncates toward zero, so 5 gives 2 and -5 gives -2.
        return fullHeight / 2
    }
}
