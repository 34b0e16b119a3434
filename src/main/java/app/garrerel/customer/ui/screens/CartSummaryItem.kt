/*
 * Shows a single full-width row with the cart's store name and item count on the left and a
 * "Clear" button on the right. It reads everything from the given CustomerUiState and passes the
 * button tap straight to onClear.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.theme.GarrerelCoral

@Composable
internal fun CartSummaryItem(
    state: CustomerUiState,
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // first() throws on an empty list, so this item needs state.cart to hold at least one
            // line; the name comes from that first line only.
            Text(state.cart.first().merchantName, fontWeight = FontWeight.Black)
            // The suffix is empty only for a count of 1: 1 gives "1 item in your cart", while 0 or
            // 3 give "0 items" and "3 items".
            Text(
                "${state.cartCount} item${if (state.cartCount == 1) "" else "s"} in your cart",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TextButton(onClick = onClear) {
            Text("Clear", color = GarrerelCoral, fontWeight = FontWeight.Black)
        }
    }
}
