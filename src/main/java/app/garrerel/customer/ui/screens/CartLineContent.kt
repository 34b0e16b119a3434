package app.garrerel.customer.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.garrerel.customer.data.CartLine

@Composable
private fun CartLineContent(line: CartLine, onQuantity: (String, Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Both buttons send the line's signature with quantity ± 1 as is; nothing bounds it here,
        // so from quantity 1 the callback receives 0.
        IconButton(onClick = decrementAction@{ onQuantity(line.signature, line.quantity - 1) }) {
            cartDecrementIcon()
        }
        // Keyed on quantity, so each change slides and fades the new number in; incoming timings
        // (160/140 ms) outlast outgoing ones (130/110 ms).
        AnimatedContent(
            targetState = line.quantity,
            transitionSpec = {
                (slideInVertically(tween(160)) { quantityEnterOffset } + fadeIn(tween(140)))
                    .togetherWith(slideOutVertically(tween(130)) { quantityExitOffset } + fadeOut(tween(110)))
            },
            label = "cart-quantity",
        ) { quantity ->
            cartQuantityContent(quantity)
        }
        IconButton(onClick = { onQuantity(line.signature, line.quantity + 1) }) {
            cartIncrementIcon()
        }
    }
}
