/*
 * Draws a cart icon and a status label inside a button row, choosing the text from the item's and
 * the store's availability.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garrerel.customer.data.MenuItemDto
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ItemOptionsButtonLabel(item: MenuItemDto, available: Boolean) {
        Icon(Icons.Default.ShoppingCart, null)
    // Stock is checked before the store flag, so a sold-out item reads "Sold out" even when the
    // store is open.
    Text(if (!item.available) "Sold out" else if (available) "Add to cart" else "Store closed", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Black)
}
