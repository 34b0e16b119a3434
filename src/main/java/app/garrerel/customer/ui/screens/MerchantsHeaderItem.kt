/*
 * Appends a single lazy-list item that renders the merchants section title from the merchant list,
 * the stores callback and the current search text.
 */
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

internal fun LazyListScope.merchantsHeaderItem(
    merchants: List<MerchantSummaryDto>,
    onStores: () -> Unit,
    searchValue: String,
) {
    // The item lambda captures all three arguments. When any of them changes, this title item
    // recomposes. With no key, the item is placed by its position in the list.
    item {
        SectionTitle(merchants, onStores, searchValue)
    }
}
