/*
 * Shows a merchant's hours, preparation time and minimum order as one card with three equal
 * columns split by thin dividers. MerchantInfoCard builds the facts from the merchant record,
 * measures the card width once, and passes one compact flag to every cell so all columns shrink
 * together. Each MerchantInfoCell stacks an icon badge, a label and a bold value, all centred.
 */
package app.garrerel.customer.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrerel.customer.data.MerchantDetailDto
import app.garrerel.customer.ui.merchantHoursText
import app.garrerel.customer.ui.merchantPreparationText
import app.garrerel.customer.ui.theme.GarrerelGreen

@Composable
fun MerchantInfoCard(
    merchant: MerchantDetailDto,
    modifier: Modifier = Modifier
) {
    // Order here sets column order and test tags. The third fact passes no icon, and the cell
    // draws a ₱ glyph whenever icon is null.
    val facts = listOf(
        MerchantInfoFact("Hours", merchantHoursText(merchant.opensAt, merchant.closesAt), Icons.Filled.AccessTime),
        MerchantInfoFact("Prep time", merchantPreparationText(merchant.preparationMinutes), Icons.Filled.Bolt),
        MerchantInfoFact("Min. order", money(merchant.minimumOrderCentavos))
    )

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f))
    ) {
        // BoxWithConstraints exposes the card's own width rather than the screen's, so the layout
        // adapts to where the card is placed.
        BoxWithConstraints {
            // The comparison is strict: at 360 dp compact is true, while exactly 600 dp uses the
            // roomy sizes.
            val compact = maxWidth < 600.dp
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                facts.forEachIndexed { index, fact ->
                    if (index > 0) {
                        VerticalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.7f))
                    }
                    MerchantInfoCell(
                        fact = fact,
                        compact = compact,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("merchant-info-cell-$index")
                    )
                }
            }
        }
    }
}

@Composable
private fun MerchantInfoCell(
    fact: MerchantInfoFact,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // Every size below switches on the same compact flag. For example, compact padding is 4 by 8
    // dp against 8 by 12 dp, keeping narrow columns readable.
    Column(
        modifier = modifier.padding(horizontal = if (compact) 4.dp else 8.dp, vertical = if (compact) 8.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            // The box has a fixed size, 28 or 36 dp, so icon and glyph badges match even though
            // their contents differ.
            Box(
                modifier = Modifier.size(if (compact) 28.dp else 36.dp),
                contentAlignment = Alignment.Center
            ) {
                if (fact.icon != null) {
                    Icon(
                        imageVector = fact.icon,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 18.dp else 20.dp),
                        tint = GarrerelGreen
                    )
                } else {
                    Text(
                        text = "₱",
                        color = GarrerelGreen,
                        fontSize = if (compact) 16.sp else 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }

        // The label is muted and small, with line height set so wrapped labels stay tight in
        // narrow columns.
        Text(
            text = fact.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = if (compact) 11.sp else 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = if (compact) 14.sp else 18.sp,
            style = MaterialTheme.typography.bodyMedium
        )

        // The value is bold and slightly larger than the label, so it reads as the main figure in
        // the column.
        Text(
            text = fact.value,
            fontSize = if (compact) 12.sp else 15.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = if (compact) 16.sp else 20.sp,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
