package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Adds one card item. Tapping anywhere on the card calls onOpenErrand, which takes no argument.
 */
internal fun LazyListScope.errandCardItem(
    onOpenErrand: () -> Unit,
) {
    item {
        Card(
            modifier = Modifier.fillMaxWidth(),
            onClick = onOpenErrand,
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The 58dp fruit image has a fixed size. The text column beside it takes the rest
                // of the row width.
                CitrusFruit(size = 58.dp)
                // weight(1f) makes the text column fill the space left after the image and the
                // 12dp gap.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Citrus on demand", fontWeight = FontWeight.Bold)
                    // The price and time are fixed text and do not come from any data.
                    Text(
                        "From P75 · Drink run in 28 min",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
