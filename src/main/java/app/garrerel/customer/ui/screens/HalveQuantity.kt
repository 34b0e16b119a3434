package app.garrerel.customer.ui.screens

internal object HalveQuantity : (Int) -> Int {
    override fun invoke(value: Int): Int {
        // Integer division truncates toward zero, so 5 gives 2 and -5 gives -2.
        return value / 2
    }
}
