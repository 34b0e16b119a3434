/*
 * Renders a customer's alerts as a scrolling list grouped under day headings, with a refresh
 * header and an empty-state message. CustomerNotificationsScreen groups the alerts by a day label
 * taken from each createdAt, then emits the header, the optional empty content, and for each group
 * a heading followed by one card per alert. A card's colours, weight and unread dot follow isRead,
 * its icon follows the alert type, and it is clickable only when an orderId exists, which it
 * passes to onOpenOrder. Timestamps are parsed as offset date-times and shown in the device time
 * zone, with fallbacks when missing or unparseable.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.garrerel.customer.data.CustomerAlertDto
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelGreen

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.material3.TextButton

@Composable
fun CustomerNotificationsScreen(
    alerts: List<CustomerAlertDto>,
    onOpenOrder: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    // groupBy keeps keys in first-seen order and alerts in their incoming order, so nothing is
    // sorted here: alerts from today, yesterday, today give "Today" with two cards, then
    // "Yesterday". Every alert with a null or unparseable createdAt lands in one "Recent" group.
    val grouped = alerts.groupBy { notificationDate(it.createdAt) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(GarrerelCream),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // The header is emitted before the empty check, so Refresh stays reachable even when there
        // are no alerts.
        item { NotificationsRefreshHeader(onRefresh = onRefresh) }
        if (alerts.isEmpty()) {
            item { NotificationsEmptyContent() }
        }

        // LazyColumn keys must be unique across the list; the "date-" prefix keeps heading keys
        // apart from alert ids, and each alert id must differ from every other.
        grouped.forEach { (date, dateAlerts) ->
            item(key = "date-$date") {
                NotificationDateHeader(date = date)
            }
            dateAlerts.forEach { alert ->
                item(key = alert.id) {
                    NotificationCard(alert = alert, onOpenOrder = onOpenOrder)
                }
            }
        }
    }
}

@Composable
private fun NotificationCard(alert: CustomerAlertDto, onOpenOrder: (String) -> Unit) {
    // This one flag both enables the card and shows the "Open order" hint, so the hint appears
    // only on cards that respond to a tap.
    val canOpen = alert.orderId != null
    // The safe call makes a tap do nothing without an orderId, and disabledContainerColor matches
    // the enabled colour so cards without an order are not drawn faded.
    Card(
        onClick = { alert.orderId?.let(onOpenOrder) },
        modifier = Modifier.fillMaxWidth(),
        enabled = canOpen,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (alert.isRead) Color(0xFFF7F8F7) else Color.White,
            disabledContainerColor = if (alert.isRead) Color(0xFFF7F8F7) else Color.White,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (alert.isRead) 1.dp else 4.dp),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outline.copy(alpha = if (alert.isRead) .45f else .80f),
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // Icon tile background and tint both switch on isRead: grey and onSurfaceVariant when
            // read, warm tint and GarrerelGreen when unread.
            Surface(
                shape = RoundedCornerShape(13.dp),
                color = if (alert.isRead) Color(0xFFECEFED) else Color(0xFFFFF0E9),
            ) {
                Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        notificationIcon(alert.type),
                        contentDescription = null,
                        tint = if (alert.isRead) MaterialTheme.colorScheme.onSurfaceVariant else GarrerelGreen,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The small green dot marks unread alerts only; read ones start directly with
                    // the title.
                    if (!alert.isRead) {
                        Box(Modifier.padding(end = 6.dp).size(7.dp)) {
                            Surface(
                                modifier = Modifier.fillMaxSize(),
                                shape = CircleShape,
                                color = GarrerelGreen,
                            ) {}
                        }
                    }
                    // weight(1f) gives the title all width left after the dot and time, so a long
                    // title is cut to one ellipsized line rather than pushing the time off the
                    // row.
                    Text(
                        alert.title,
                        modifier = Modifier.weight(1f),
                        fontWeight = if (alert.isRead) FontWeight.SemiBold else FontWeight.Black,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Shows an empty string when createdAt is missing or unparseable, leaving only
                    // the title in the row.
                    Text(
                        notificationTime(alert.createdAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The message is capped at three lines with an ellipsis, so long texts do not
                // stretch the card.
                Text(
                    alert.message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                if (canOpen) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Open order",
                            color = GarrerelGreen,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowForwardIos,
                            contentDescription = null,
                            tint = GarrerelGreen,
                            modifier = Modifier.padding(start = 5.dp).size(12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Several order-related types share one receipt icon; a null or unrecognised type falls back to
 * the same bell icon the empty state uses.
 */
private fun notificationIcon(type: String?): ImageVector = when (type) {
    "order_placed", "errand_placed", "order_status", "order_cancelled" -> Icons.AutoMirrored.Filled.ReceiptLong
    "rider_assigned" -> Icons.Filled.DeliveryDining
    "rider_arriving" -> Icons.Filled.NearMe
    "refund_processed" -> Icons.Filled.Paid
    "support_update", "support_resolved" -> Icons.Filled.SupportAgent
    else -> Icons.Filled.NotificationsNone
}

/**
 * runCatching turns any parse failure into null, so a string without an offset, or any malformed
 * text, behaves like a missing value for both callers below.
 */
private fun notificationMoment(value: String?): OffsetDateTime? =
    value?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

/**
 * The instant is moved to the system zone before taking its date, matching LocalDate.now(), which
 * also uses the system zone; an alert at 23:30 UTC viewed at UTC+2 counts as the next local day.
 */
private fun notificationDate(value: String?): String {
    val moment = notificationMoment(value) ?: return "Recent"
    val date = moment.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    // Equality picks "Today" or "Yesterday"; every other date, future ones included, is written as
    // two-digit day, three-letter English month and four-digit year.
    return when (date) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> date.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH))
    }
}

/**
 * Uses a 12-hour clock with an English AM/PM marker, so 14:05 local time shows as "02:05 PM".
 */
private fun notificationTime(value: String?): String {
    val moment = notificationMoment(value) ?: return ""
    return moment
        .atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH))
}

@Composable
private fun NotificationsRefreshHeader(onRefresh: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Order updates and offers", Modifier.weight(1f), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
        // The callback is passed straight through; this screen does not reload anything itself,
        // and new alerts arrive only through the caller's list.
        TextButton(onClick = onRefresh) { Text("Refresh") }
    }
}

@Composable
private fun NotificationsEmptyContent() {
    // The top padding pushes the empty message below the header instead of sitting against it.
    Column(Modifier.fillMaxWidth().padding(top = 64.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.NotificationsNone, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(40.dp))
        Text("No notifications yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun NotificationDateHeader(date: String) {
    // date is already a display label ("Today", "Yesterday", "Recent" or a formatted date), so it
    // is shown as is.
    Text(date, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
}
