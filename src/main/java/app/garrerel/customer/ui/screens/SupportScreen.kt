/*
 * Renders the customer support screen. It has a header that opens and closes a new-case form, the
 * form itself, and one card per existing support case showing its event thread, resolution and a
 * reply box. CustomerSupportScreen keeps the form's values in remembered state and passes them,
 * with onCreate and the showNew flag, into SupportCardContent. Each SupportCaseCard keeps its own
 * reply draft and reports replies through onReply.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import app.garrerel.customer.data.SupportCaseDto
import app.garrerel.customer.ui.components.GarrerelCard
import app.garrerel.customer.ui.components.money
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange

@Composable
fun CustomerSupportScreen(
    cases: List<SupportCaseDto>,
    orders: List<CustomerOrderDto>,
    onCreate: (String, String, String, String) -> Unit,
    onReply: (String, String) -> Unit,
) {
    // The form starts open only when there are no cases, so a first visit lands on it. Because
    // remember has no key, later changes to cases do not reopen or close it.
    val showNew = remember { mutableStateOf(cases.isEmpty()) }
    // Keyed on orders, so a new orders list resets the selection to the first order's id. An empty
    // list gives an empty string.
    val selectedOrderId = remember(orders) { mutableStateOf(orders.firstOrNull()?.id.orEmpty()) }
    val category = remember { mutableStateOf("other") }
    val resolution = remember { mutableStateOf("review") }
    val description = remember { mutableStateOf("") }
    // The first value in each pair is what the category state holds, and the second is its
    // on-screen label. These lists are not remembered, so they are rebuilt on every recomposition.
    val categories = listOf("missing_item" to "Missing item", "wrong_item" to "Wrong item", "damaged_food" to "Damaged food", "rider_issue" to "Rider issue", "payment_issue" to "Payment issue", "other" to "Other")
    val resolutions = listOf("review" to "Review", "refund" to "Refund", "partial_refund" to "Partial refund", "coupon" to "Coupon")

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(GarrerelCream),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Support", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                // Only showNew is flipped here. The form's fields are remembered separately, so
                // closing and reopening the form keeps what was typed.
                OutlinedButton({ showNew.value = !showNew.value }) { Text(if (showNew.value) "Close" else "New case") }
            }
        }
        if (showNew.value) item {
            GarrerelCard(Modifier.fillMaxWidth()) {
                SupportCardContent(orders, selectedOrderId, onCreate, categories, category, resolutions, resolution, description, showNew)
            }
        }
        // The empty message shows only when there are no cases and the form is closed, so the
        // first-visit form replaces it.
        if (cases.isEmpty() && !showNew.value) item { Text("No support cases yet.") }
        // Keying by id keeps each card's remembered reply draft attached to its case when the list
        // reorders.
        items(cases, key = { it.id }) { supportCase -> SupportCaseCard(supportCase, onReply) }
    }
}

@Composable
private fun SupportCaseCard(supportCase: SupportCaseDto, onReply: (String, String) -> Unit) {
    // The draft resets to empty whenever this card is bound to a different case id.
    var reply by remember(supportCase.id) { mutableStateOf("") }
    GarrerelCard(Modifier.fillMaxWidth()) {
        // A case-insensitive substring test, so "RESOLVED", "Closed" or "auto_closed" all count as
        // resolved. Any other status uses the orange styling.
        val resolved = supportCase.status.contains("resolv", true) || supportCase.status.contains("clos", true)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(supportCase.reference, color = GarrerelOrange, fontWeight = FontWeight.ExtraBold)
                Text(supportCase.orderReference ?: "Order support", fontWeight = FontWeight.Black)
            }
            Surface(shape = RoundedCornerShape(50), color = Color(if (resolved) 0xFFE1F3E7 else 0xFFFFEEC7)) {
                Text(
                    supportCase.status.replace('_', ' '),
                    Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (resolved) GarrerelGreen else GarrerelOrange,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Text(supportCase.description)
        // The index check puts dividers only between events, never above the first one.
        supportCase.events.forEachIndexed { index, event ->
            if (index > 0) HorizontalDivider()
            Column(Modifier.padding(vertical = 4.dp)) {
                // A null actor name falls back to the team label. A null message or timestamp is
                // simply left out.
                Text(event.actorName ?: "Garrerel team", fontWeight = FontWeight.SemiBold)
                event.message?.let { Text(it) }
                event.createdAt?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
            }
        }
        // The whole resolution block depends on a note being present, so an amount or coupon
        // without a note is never shown.
        supportCase.resolutionNote?.let {
            HorizontalDivider()
            Text("Resolution", fontWeight = FontWeight.Black)
            Text(it)
            // Amounts of zero or less are hidden.
            if (supportCase.resolutionAmountCentavos > 0) Text(money(supportCase.resolutionAmountCentavos), fontWeight = FontWeight.Bold)
            supportCase.couponCode?.let { Text("Coupon: $it", color = GarrerelGreen, fontWeight = FontWeight.Bold) }
        }
        if (supportCase.canReply) {
            OutlinedTextField(reply, { reply = it }, label = { Text("Reply") }, modifier = Modifier.fillMaxWidth())
            // The reply is enabled only when it has at least three characters after trimming. For
            // example, "  ok " trims to "ok", which has length 2, so the button stays disabled.
            // The untrimmed text is passed to onReply, and then the draft is cleared.
            OutlinedButton({ onReply(supportCase.id, reply); reply = "" }, enabled = reply.trim().length >= 3, modifier = Modifier.fillMaxWidth()) { Text("Send reply") }
        }
    }
}
