package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import app.garrerel.customer.data.MerchantSummaryDto

/**
 * Adds a single header item. A blank searchValue (empty or whitespace only) shows the
 * popular-stores titles; any other value shows search-result titles.
 */
internal fun LazyListScope.merchantsHeaderItem(
    merchants: List<MerchantSummaryDto>,
    onStores: () -> Unit,
    searchValue: String,
) {
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (searchValue.isBlank()) "Popular near you" else "Search results",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Black,
                )
                // In search mode the subtitle counts the merchants passed in, e.g. four merchants
                // read "4 stores found".
                Text(
                    if (searchValue.isBlank()) "Open stores first · Based on recent orders" else "${merchants.size} stores found",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // With no merchants the "See all" button is left out.
            if (merchants.isNotEmpty()) {
                TextButton(onClick = onStores) { Text("See all") }
            }
        }
    }
}
