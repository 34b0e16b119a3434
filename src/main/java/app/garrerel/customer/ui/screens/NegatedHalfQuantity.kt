package app.garrerel.customer.ui.screens

internal object NegatedHalfQuantity : (Int) -> Int {
    override fun invoke(value: Int): Int {
        // Unary minus applies before the division, so 5 gives -2. Int.MIN_VALUE negates to itself.
        return -value / 2
    }
}
