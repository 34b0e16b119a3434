/*
 * Lays out three counts side by side as one item of a lazy list: total orders, active orders and
 * coupons. The counts are fixed when the object is built and are shown as plain decimal text.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.garrerel.customer.ui.components.MenuGroup
import app.garrerel.customer.ui.components.MenuRow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AccountMetricsItem(
    private val totalOrders: Int,
    private val activeOrders: Int,
    private val couponCount: Int,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each cell gets weight 1f, so the three split the width left after two 9dp gaps equally;
        // a 300dp row gives each cell 94dp.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AccountMetric(totalOrders.toString(), "Orders", Modifier.weight(1f))
            AccountMetric(activeOrders.toString(), "Active", Modifier.weight(1f))
            AccountMetric(couponCount.toString(), "Coupons", Modifier.weight(1f))
        }
    }
}
