/*
 * Renders a customer's order list and the detail view of one order with Jetpack Compose. The list
 * screen splits the caller's orders into Active and History tabs by matching each lowercased
 * status against a fixed set of finished statuses, and it passes the tapped order's id to onOpen.
 * The detail screen keeps dialog flags keyed on the order id and shows each section only when the
 * order's data calls for it. Cancel and rating actions go to the caller's callbacks with the order
 * id. The caller then supplies busy, error and a refreshed order, and the rating fields in that
 * order close the rating dialogs. Status chip colours are chosen separately, by substring matching
 * on the raw status.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garrerel.customer.data.CustomerOrderDto
import app.garrerel.customer.ui.components.GarrerelCard
import app.garrerel.customer.ui.components.RiderRatingDialog
import app.garrerel.customer.ui.components.money
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange
import app.garrerel.customer.data.DeliveryDto
import app.garrerel.customer.ui.components.NativeRoutePreview
import app.garrerel.customer.ui.components.MerchantRatingDialog
import app.garrerel.customer.ui.components.StarRatingDisplay

/**
 * Holds only the tab choice; orders come from the caller. Both tab counts are taken from the full
 * list, so each label shows its total whichever tab is selected. For example, statuses "Delivered"
 * and "preparing" give "Active (1)" and "History (1)".
 */
@Composable
fun CustomerOrdersScreen(orders: List<CustomerOrderDto>, onOpen: (String) -> Unit) {
    var showHistory by remember { mutableStateOf(false) }
    // Both spellings of cancelled are listed because the match is exact after lowercasing. A
    // status such as "cancelled_by_merchant" is not in the set and is counted as Active.
    val terminalStatuses = setOf("delivered", "completed", "cancelled", "canceled", "rejected")
    // History tab lists finished orders, the Active tab lists the rest.
    val visibleOrders = orders.filter { (terminalStatuses.contains(it.status.lowercase())) == showHistory }
    Column(
        modifier = Modifier.fillMaxSize().background(GarrerelCream),
    ) {
        // Tab index 0 is Active and 1 is History, matching showHistory false and true.
        TabRow(selectedTabIndex = if (showHistory) 1 else 0, containerColor = GarrerelCream, contentColor = GarrerelGreen) {
            Tab(selected = !showHistory, onClick = { showHistory = false }, text = { Text("Active (${orders.count { it.status.lowercase() !in terminalStatuses }})", fontWeight = FontWeight.Bold) })
            Tab(selected = showHistory, onClick = { showHistory = true }, text = { Text("History (${orders.count { it.status.lowercase() in terminalStatuses }})", fontWeight = FontWeight.Bold) })
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The placeholder is added only when the current tab has no orders. items() adds
            // nothing for an empty list, so the two never appear together.
            if (visibleOrders.isEmpty()) item {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(top = 64.dp)) {
                    Text("No orders here.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
                }
            }
            // Items are keyed by order id, so ids must be unique within the list, because
            // LazyColumn rejects duplicate keys. The card's own onOpen has no arguments; this
            // lambda adds the id.
            items(visibleOrders, key = { it.id }) { OrderCard(it) { onOpen(it.id) } }
        }
    }
}

@Composable
private fun OrderCard(order: CustomerOrderDto, onOpen: () -> Unit) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFFEAF5EF),
            ) {
                Icon(Icons.Default.ShoppingCart, null, tint = GarrerelGreen, modifier = Modifier.padding(10.dp))
            }
            Column(Modifier.weight(1f)) {
                // Orders with no merchant get a fixed fallback title instead of an empty line.
                Text(order.merchant?.name ?: "Garrerel Errand", Modifier.padding(start = 11.dp), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                Text(order.reference, Modifier.padding(start = 11.dp), color = GarrerelOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            }
            // The chip's colours come from the raw status code, and its text comes from the
            // separate display label.
            StatusChip(order.status, order.statusLabel)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .5f))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Sums quantities, not lines: two lines with quantities 3 and 1 show "4 items".
            val itemCount = order.items.sumOf { it.quantity }
            // A null createdAt becomes empty text, so the bullet still shows with nothing after
            // it.
            Text("$itemCount items • ${order.createdAt.orEmpty()}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(money(order.amounts.totalCentavos), fontWeight = FontWeight.Black)
        }
        Button(
            onClick = onOpen,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("View Order", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A null order shows the loading text. Every action callback gets order.id first; onCancel's
 * second argument is the typed reason, and the rating callbacks get the star value and review text
 * from the dialogs.
 */
@Composable
fun CustomerOrderDetailScreen(
    order: CustomerOrderDto?,
    onCancel: (String, String) -> Unit,
    onRate: (String, Int, String) -> Unit,
    onRateMerchant: (String, Int, String) -> Unit,
    busy: Boolean = false,
    error: String? = null,
) {
    // Keyed on the order id, so an open cancel or rating dialog does not carry over when a
    // different order is shown.
    var showCancel by remember(order?.id) { mutableStateOf(false) }
    var showRating by remember(order?.id) { mutableStateOf(false) }
    var showMerchantRating by remember(order?.id) { mutableStateOf(false) }
    
    // onSubmit in the rating dialogs never clears their flags. A dialog closes when a refreshed
    // order arrives with a non-null rating, so after a failed submit it stays open and shows the
    // error.
    LaunchedEffect(order?.rating) { if (order?.rating != null) showRating = false }
    LaunchedEffect(order?.merchantRating) { if (order?.merchantRating != null) showMerchantRating = false }

    // Placed after the state and effects so these are set up on every pass, whether or not the
    // order has loaded.
    if (order == null) {
        Column(Modifier.fillMaxSize().padding(24.dp)) { Text("Loading order…") }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            GarrerelCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(order.reference, fontWeight = FontWeight.Black)
                            Text(order.statusLabel, color = GarrerelGreen, fontWeight = FontWeight.Black)
                        }
                        StatusChip(order.status, order.statusLabel)
                    }
                }
            }
        }
        // The merchant card appears while rating is allowed or once a rating exists. An existing
        // rating takes priority over the prompt.
        if (order.canRateMerchant || order.merchantRating != null) {
            item {
                GarrerelCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Merchant Shop", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                        if (order.merchantRating != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A blank review is passed as null, so only real review text is
                                // shown beside the stars.
                                StarRatingDisplay(order.merchantRating.rating, order.merchantRating.review?.takeIf { it.isNotBlank() })
                                Text(" • Rated", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
                            }
                        } else if (order.canRateMerchant && !showMerchantRating) {
                            Text("Thank you for another incredible Garrerel meal. You can rate your shopping experience here.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
                            Button(
                                onClick = { showMerchantRating = true },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(18.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = GarrerelGreen),
                            ) { Text("Rate Merchant", fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
        // The rider card is added only when a rider is present; a missing name uses a fixed label.
        order.rider?.let { rider ->
            item {
                GarrerelCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Rider", fontWeight = FontWeight.Black)
                        Text(rider.name ?: "Garrerel Rider", fontWeight = FontWeight.Bold)
                        // A null or blank plate number is skipped instead of showing "Plate: ".
                        rider.plateNumber?.takeIf { it.isNotBlank() }?.let {
                            Text("Plate: $it", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
        // The local val lets pickup be smart-cast to non-null. The pickup panel and route preview
        // appear only together, and the route runs from the pickup coordinates to the delivery
        // coordinates.
        val pickup = order.pickup
        if (pickup != null) {
            item {
                PickupProgressPanel(pickup)
            }
            item {
                NativeRoutePreview(pickup.latitude, pickup.longitude, order.delivery.latitude, order.delivery.longitude)
            }
        }
        // Every amount is in centavos and is formatted by money. Total and Paid are bold. The
        // total is shown as given, not summed from the fee rows here.
        item {
            GarrerelCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Amounts", fontWeight = FontWeight.Black)
                    AmountRow("Subtotal", order.amounts.itemsCentavos)
                    AmountRow("Delivery fee", order.amounts.deliveryFeeCentavos)
                    AmountRow("Service fee", order.amounts.serviceFeeCentavos)
                    AmountRow("Platform fee", order.amounts.platformFeeCentavos)
                    AmountRow("Total", order.amounts.totalCentavos, true)
                    AmountRow("Paid", order.amounts.paidCentavos, true)
                }
            }
        }
        item {
            GarrerelCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Items", fontWeight = FontWeight.Black)
                    // Each line shows quantity times unit price, then the line total as supplied
                    // by the order, without recomputing it. For example, 2 x a price of 5000 shows
                    // the given lineTotalCentavos.
                    order.items.forEach { item ->
                        Row(verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f)) {
                                Text(item.name, fontWeight = FontWeight.Bold)
                                Text("${item.quantity} x ${money(item.priceCentavos)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Text(money(item.lineTotalCentavos), fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
        if (order.history.isNotEmpty()) {
            item {
                GarrerelCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("History", fontWeight = FontWeight.Black)
                        order.history.forEach { event ->
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(event.label, fontWeight = FontWeight.Bold)
                                // Null parts are dropped before joining, so one present value
                                // shows alone with no bullet, and two nulls give an empty line.
                                Text(listOfNotNull(event.actorRole, event.createdAt).joinToString(" • "), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
        // Unlike the rating buttons, the cancel button is not disabled while busy.
        if (order.canCancel) {
            item {
                OutlinedButton(
                    onClick = { showCancel = true },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(18.dp),
                ) { Text("Cancel Order", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error) }
            }
        }
        if (order.canRate) {
            item {
                Button(
                    onClick = { showRating = true },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GarrerelGreen),
                ) { Text("Rate Errand & Tip", fontWeight = FontWeight.Bold) }
            }
        }
    }
    // Confirm clears the flag before calling onCancel, so the dialog closes at once and does not
    // wait for the result. The reason is passed on exactly as typed.
    if (showCancel) {
        CancelDialog(
            onDismiss = { showCancel = false },
            onConfirm = {
                showCancel = false
                onCancel(order.id, it)
            },
        )
    }
    // Also gated on canRate, so if a refreshed order no longer allows rating, the dialog
    // disappears even though showRating is still true.
    if (showRating && order.canRate) {
        RiderRatingDialog(
            riderName = order.rider?.name ?: "Your Rider",
            busy = busy,
            error = error,
            onDismiss = { showRating = false },
            onSubmit = { rating, review -> onRate(order.id, rating, review) },
        )
    }
    // Same rule as the rider dialog. A missing merchant name falls back to a fixed label, and
    // closing on success relies on the merchantRating effect above.
    if (showMerchantRating && order.canRateMerchant) {
        MerchantRatingDialog(
            shopName = order.merchant?.name ?: "Merchant",
            busy = busy,
            error = error,
            onDismiss = { showMerchantRating = false },
            onSubmit = { rating, review -> onRateMerchant(order.id, rating, review) },
        )
    }
}

@Composable
private fun StatusChip(status: String, label: String) {
    val (bg, fg) = orderStatusColors(status)
    Surface(shape = RoundedCornerShape(50), color = bg) {
        Text(label, Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = fg, fontWeight = FontWeight.Bold)
    }
}

/**
 * Branches are checked in order and matching is case-insensitive on substrings, so the first match
 * wins. For example, "pending_cancel" takes the first pair because "cancel" is tested before
 * "pending". "Delivered" matches the second branch, "waiting_for_rider" the third, and anything
 * unmatched uses the last pair.
 */
private fun orderStatusColors(status: String): Pair<Color, Color> = when {
    status.contains("cancel", true) || status.contains("reject", true) -> Color(0xFFFFE4E1) to Color(0xFF9B241B)
    status.contains("deliver", true) || status.contains("complete", true) -> Color(0xFFE1F3E7) to GarrerelGreen
    status.contains("pending", true) || status.contains("waiting", true) -> Color(0xFFFFEEC7) to Color(0xFF7A4B00)
    else -> Color(0xFFE3EEFF) to Color(0xFF174C96)
}

/**
 * The bold flag sets both the label and the amount weight; without it the amount is still SemiBold
 * so it stands out from the label.
 */
@Composable
private fun AmountRow(label: String, amount: Long, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontWeight = if (bold) FontWeight.Black else FontWeight.Normal)
        Text(money(amount), fontWeight = if (bold) FontWeight.Black else FontWeight.SemiBold)
    }
}

@Composable
private fun CancelDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The reason lives inside the dialog. It starts empty each time the dialog enters composition,
    // because the dialog leaves composition whenever showCancel is false.
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onConfirm(reason) }, enabled = reason.length >= 5) { Text("Cancel Order") }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text("Back") }
        },
        title = { Text("Cancel Order", fontWeight = FontWeight.Black) },
        text = {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text("Reason") },
                minLines = 2,
            )
        },
    )
}

/**
 * Shows the pickup address and, only when non-blank, its instructions. It takes the same
 * DeliveryDto type as the order's delivery location.
 */
@Composable
private fun PickupProgressPanel(pickup: DeliveryDto) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        Text("Pickup", fontWeight = FontWeight.Black)
        Text(pickup.address, fontWeight = FontWeight.Bold)
        pickup.instructions?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
