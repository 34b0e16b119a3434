/*
 * Shows the price for the current quantity beside minus and plus buttons that change a quantity
 * state owned by the caller. Every read of quantity.intValue in this composable subscribes it to
 * that state. So a tap on either button recomposes both the total and the count shown between the
 * buttons. The unit price is only read, never changed here.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garrerel.customer.ui.components.money
import app.garrerel.customer.ui.theme.GarrerelGreen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

/**
 * Running total and quantity selector (1 to 20) shown inside the item options card.
 */
@Composable
internal fun ItemTotalAndQuantityRow(quantity: MutableIntState, estimatedUnit: Long) {
        // One vertically centred row: the total column first, then minus, the count and plus at
        // the end.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the total take the spare width and pushes the quantity controls to the
            // end.
            Column(modifier = Modifier.weight(1F)) {
                // A fixed label; only the amount below it changes with quantity.
                Text(text = "Total amount", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Long times Int gives a Long, so a unit price of 150 with quantity 3 shows
                // money(450).
                Text(text = money(estimatedUnit * quantity.intValue), color = GarrerelGreen, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            }
            // Disabled at 1 and guarded again in the click, so this button never takes quantity
            // below 1.
            IconButton(onClick = {
                if (quantity.intValue > 1) quantity.intValue = quantity.intValue - 1
            }, enabled = quantity.intValue > 1) { Icon(Icons.Default.Remove, "Less") }
            // Reads the same state as the buttons, so the count updates on the same recomposition
            // as the total, with no formatting: 7 shows as 7.
            Text(quantity.intValue.toString(), modifier = Modifier.padding(horizontal = 8.dp), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            // Stays enabled at 20, but a tap there leaves quantity unchanged, capping it at 20. A
            // value outside 1..20 set by the caller is shown as is.
            IconButton(onClick = {
                if (quantity.intValue < 20) quantity.intValue = quantity.intValue + 1
            }) { Icon(Icons.Default.Add, "More") }
        }
}
