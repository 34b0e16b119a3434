/*
 * Shows the empty-cart state as a centred column: a circled cart icon, a heading, a hint and a
 * "Browse stores" button. Tapping the button calls onAddMore, which leaves the navigation to the
 * caller.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garrerel.customer.ui.theme.GarrerelCoral
import app.garrerel.customer.ui.theme.GarrerelIcon

@Composable
internal fun EmptyCartItem(onAddMore: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 78.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A circular surface with a fixed pale fill sits behind the icon as a badge.
        Surface(
            shape = CircleShape,
            color = Color(0xFFEAF5EF),
        ) {
            // The content description is null, so accessibility services treat the icon as
            // decorative. The 20dp padding is applied before the 44dp size, so the circle comes
            // out 84dp across.
            Icon(
                imageVector = GarrerelIcon.Cart,
                contentDescription = null,
                tint = GarrerelCoral,
                modifier = Modifier.padding(20.dp).size(44.dp),
            )
        }
        Text("Your cart is empty", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        Text("Choose a store and add something you need.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onAddMore) {
            // The 7dp end padding on the 15dp back icon sets the gap before the button label.
            Icon(GarrerelIcon.Back, contentDescription = null, modifier = Modifier.padding(end = 7.dp).size(15.dp))
            Text("Browse stores", fontWeight = FontWeight.Black)
        }
    }
}
