/*
 * Draws one cart line as a card: an emoji tile, the item name, its options joined by bullets, the
 * unit price and a remove button, above a quantity stepper and the line total. Nothing is held
 * locally. Every change goes out through onQuantity or onRemove, keyed by line.signature, and the
 * card redraws from whatever CartLine it is given next. The stepper and the line total each wrap
 * their number in AnimatedContent, so a new value slides and fades over the old one.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.garrerel.customer.data.CartLine
import app.garrerel.customer.ui.components.money
import app.garrerel.customer.ui.theme.GarrerelGreen

@Composable
private fun CartQuantityStepper(line: CartLine, onQuantity: (String, Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The new quantity is the current one minus one, with no lower bound, so pressing minus at
        // quantity 1 reports 0 and the caller decides what that means.
        IconButton(onClick = { onQuantity(line.signature, line.quantity - 1) }) {
            cartDecrementIcon()
        }
        // Keyed on quantity, so each change swaps the old number for the new one. The exit takes
        // 130 ms to slide and 110 ms to fade, against 160 ms and 140 ms for the entry, so the old
        // digit is gone before the new one settles.
        AnimatedContent(
            targetState = line.quantity,
            transitionSpec = {
                (slideInVertically(tween(160), HalfHeightOffset) + fadeIn(tween(140)))
                    .togetherWith(slideOutVertically(tween(130), NegatedHalfHeightOffset) + fadeOut(tween(110)))
            },
            label = "cart-quantity",
        ) { quantity ->
            cartQuantityContent(quantity)
        }
        // Mirrors the decrement with plus one; at quantity 2 this reports 3 under the same
        // signature.
        IconButton(onClick = { onQuantity(line.signature, line.quantity + 1) }) {
            cartIncrementIcon()
        }
    }
}

@Composable
internal fun CartLineContent(
    line: CartLine,
    onQuantity: (String, Int) -> Unit,
    onRemove: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFEAF5EF)) {
                Text("🍳", modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.headlineSmall)
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(line.itemName, fontWeight = FontWeight.Black)
                // Skipped when the line has no options, so no empty row takes space in the column.
                if (line.optionNames.isNotEmpty()) {
                    Text(
                        text = line.optionNames.joinToString(" • "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    text = "${money(line.unitPriceCentavos)} each",
                    color = GarrerelGreen,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The click lambda is remembered on onRemove and line. It is reused across
            // recompositions while both stay equal and rebuilt when either changes.
            IconButton(onClick = remember(onRemove, line) { { onRemove(line.signature) } }) {
                Icon(Icons.Outlined.Close, contentDescription = "Remove ${line.itemName}")
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(50), color = Color(0xFFF1F3F4)) {
                CartQuantityStepper(line, onQuantity)
            }
            // weight(1f) gives the total all the width left beside the stepper, and TextAlign.End
            // with fillMaxWidth pins it to the right edge. It is keyed on lineTotalCentavos, so it
            // animates only when the total itself changes.
            AnimatedContent(
                targetState = line.lineTotalCentavos,
                modifier = Modifier.weight(1f),
                transitionSpec = lineTotalTransition,
                label = "line-total",
            ) { lineTotal ->
                Text(
                    text = money(lineTotal),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Black,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Per-line +/- control; reports the new quantity through [onQuantity].
 */
@Composable
private fun lineQuantityControls(line: CartLine, onQuantity: (String, Int) -> Unit) {
    // A plain-text stepper: the count changes in place with no animation, and the buttons show
    // glyphs rather than icons.
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onQuantity(line.signature, line.quantity - 1) }) { Text("−") }
        Text("${line.quantity}", fontWeight = FontWeight.Bold)
        IconButton(onClick = { onQuantity(line.signature, line.quantity + 1) }) { Text("+") }
    }
}

/**
 * The new total enters from half its own height below while the old one leaves by half its height
 * upward. A 40 px tall text starts at +20 and exits to −20; both slides take 180 ms, while the
 * fades take 120 ms in and 90 ms out.
 */
private val lineTotalTransition: AnimatedContentTransitionScope<Long>.() -> ContentTransform = {
        (fadeIn(tween(120)) + slideInVertically(tween(180)) { it / 2 }) togetherWith
            (fadeOut(tween(90)) + slideOutVertically(tween(180)) { -it / 2 })
    }

/**
 * The contentDescription strings give the stepper buttons spoken labels for accessibility
 * services.
 */
@Composable
private fun cartDecrementIcon() = Icon(Icons.Default.Remove, contentDescription = "Less")

@Composable
private fun cartIncrementIcon() = Icon(Icons.Default.Add, contentDescription = "More")

@Composable
private fun cartQuantityContent(quantity: Int) = Text("$quantity", fontWeight = FontWeight.Bold)
