/*
 * Renders a support-case form inside the caller's column: a header row, then either a notice when
 * there are no orders, or chip rows for order, category and resolution, a description field and a
 * submit button. Every selection lives in MutableState objects the caller owns. The chips and the
 * text field write into those objects, and the button reads them back. Submitting hands the stored
 * keys and the description to onCreate, then hides the form through showNew and clears the
 * description.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garrerel.customer.data.CustomerOrderDto
import app.garrerel.customer.ui.theme.GarrerelGreen
import androidx.compose.material3.FilterChip

/**
 * Because this extends ColumnScope, its children stack inside the caller's Column. Each entry in
 * categories and resolutions is a key paired with a display label, and only the key is stored and
 * sent.
 */
@Composable
internal fun ColumnScope.SupportCardContent(
    orders: List<CustomerOrderDto>,
    selectedOrderId: MutableState<String>,
    onCreate: (String, String, String, String) -> Unit,
    categories: List<Pair<String, String>>,
    category: MutableState<String>,
    resolutions: List<Pair<String, String>>,
    resolution: MutableState<String>,
    description: MutableState<String>,
    showNew: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.SupportAgent,
            contentDescription = null,
            tint = GarrerelGreen,
        )
        Text(
            "Open a support case",
            modifier = Modifier.padding(start = 8.dp),
            fontWeight = FontWeight.Black,
        )
    }
    // With no orders the form is never built, so onCreate cannot run.
    if (orders.isEmpty()) {
        Text("Place an order first. Support cases are attached to an order so the Operator can investigate safely.")
    } else {
        Text("Order", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Order ids must be unique, because LazyRow rejects duplicate keys.
            items(orders, key = { it.id }) { order ->
                SupportChoiceChip(
                    OrderFormatter.orderLabel(order),
                    selectedOrderId.value == order.id,
                ) {
                    // A click only assigns the id, so tapping a chip that is already selected
                    // leaves it selected.
                    selectedOrderId.value = order.id
                }
            }
        }
        Text("What happened?", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The category keys, like the resolution keys, must also be unique within their lists.
            items(categories, key = { it.first }) { item ->
                SupportChoiceChip(item.second, category.value == item.first) {
                    category.value = item.first
                }
            }
        }
        Text("Preferred resolution", fontWeight = FontWeight.SemiBold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(resolutions, key = { it.first }) { item ->
                SupportChoiceChip(item.second, resolution.value == item.first) {
                    resolution.value = item.first
                }
            }
        }
        // The text is stored on every keystroke, and minLines and maxLines limit only the field's
        // height, not the text's length.
        OutlinedTextField(
            value = description.value,
            onValueChange = { description.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { DescriptionLabel() },
            maxLines = 8,
            minLines = 4,
        )
        // A case needs a chosen order and a description of at least 10 characters.
        val canSubmit = selectedOrderId.value.isNotBlank() &&
            description.value.trim().length >= 10
        // The trimmed text is checked, but the raw text is sent. For example, "  too short " trims
        // to 9 characters and keeps the button disabled. onCreate reads the values before the
        // description is cleared, and category and resolution stay set for the next case.
        Button(
            onClick = {
                onCreate(
                    selectedOrderId.value,
                    category.value,
                    resolution.value,
                    description.value,
                )
                showNew.value = false
                description.value = ""
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) { SubmitLabel() }
    }
}

internal object OrderFormatter {
    /**
     * A null merchant falls back to a fixed name, so reference "R-12" gives "R-12 · Garrerel
     * Errand".
     */
    fun orderLabel(order: CustomerOrderDto): String = "${order.reference} · ${order.merchant?.name ?: "Garrerel Errand"}"
}

@Composable
private fun SupportChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The caller decides selected by comparing keys, so the chip only reflects state it does not
    // own.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

@Composable
private fun DescriptionLabel() = Text("Describe what happened (at least 10 characters)")

@Composable
private fun SubmitLabel() = Text("Submit case", fontWeight = FontWeight.Black)
