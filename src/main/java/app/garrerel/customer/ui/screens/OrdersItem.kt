/*
 * Renders the orders-and-savings group of a lazy list as a notifications row and a coupons row,
 * each firing its own callback. The notifications subtitle comes from the UI state, while the
 * coupon count is passed in separately.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.garrerel.customer.ui.components.MenuGroup
import app.garrerel.customer.ui.components.MenuRow
import app.garrerel.customer.ui.CustomerUiState

internal class OrdersItem(
    private val state: CustomerUiState,
    private val onNotifications: () -> Unit,
    private val couponCount: Int,
    private val onCoupons: () -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        MenuGroup(title = "Orders and savings") {
            // The unread count is inserted as is, so an alertCount of 1 reads "1 unread order
            // updates". The row is shown even when the count is zero.
            MenuRow(Icons.Default.Notifications, "Notifications", "${state.alertCount} unread order updates", onNotifications)
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f))
            // couponCount comes from the constructor, not from state, so this row shows whatever
            // count the caller computed.
            MenuRow(Icons.Default.LocalOffer, "Available coupons", "$couponCount coupons ready to use", onCoupons)
        }
    }
}
