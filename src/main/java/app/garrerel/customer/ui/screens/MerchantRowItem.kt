/*
 * Appends a whole row of merchant summaries to a lazy list as a single item, so the list handles
 * the row as one unit.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.garrerel.customer.data.MerchantSummaryDto

internal fun LazyListScope.merchantRowItem(
    row: List<MerchantSummaryDto>,
    onOpenMerchant: (String) -> Unit,
) {
    item {
        // Both the row list and the String-keyed open callback are handed on to MerchantRow
        // unchanged.
        MerchantRow(row, onOpenMerchant)
    }
}
