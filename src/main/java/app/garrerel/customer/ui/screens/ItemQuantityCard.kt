/*
 * Wraps the total-and-quantity row in a rounded card with a fixed colour. The caller's quantity
 * state passes straight through, so taps in the row change the caller's count.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color

/**
 * Rounded card in the item options sheet holding the running total
 * (estimated unit price × quantity) and the quantity selector.
 */
@Composable
internal fun LazyItemScope.ItemQuantityCard(quantity: MutableIntState, estimatedUnit: Long) {
        // A fixed background colour, not one from MaterialTheme, so the card keeps this shade
        // under any theme.
        Surface(color = Color(0xFFF4F6F5), shape = RoundedCornerShape(17.dp)) {
            // The row both reads and writes quantity, so its taps reach whoever owns this state
            // and recompose the card.
            ItemTotalAndQuantityRow(quantity, estimatedUnit)
        }
}
