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

/**
 * Each row is meant to hold up to three merchants. Two merchants, for example, get one spacer, so
 * each tile stays a third of the row width.
 */
internal fun LazyListScope.merchantRowItem(
    row: List<MerchantSummaryDto>,
    onOpenMerchant: (String) -> Unit,
) {
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every tile and spacer has weight 1f, so the width is split equally among the cells.
            row.forEach { merchant ->
                MerchantTile(
                    merchant = merchant,
                    modifier = Modifier.weight(1f),
                    onClick = { onOpenMerchant(merchant.id) },
                )
            }
            // Pad a short row with empty cells so tiles keep a three-column width
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
