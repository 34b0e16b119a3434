/*
 * Renders the pickup step of an errand form inside a caller's column, offering a free-text address
 * field, a search button, a map-pin alternative, a list of geocode matches and a confirmation of
 * the chosen pickup. The typed text lives in the caller-owned pickupQuery state. Every action goes
 * outward through callbacks, so searching and selecting change state here only by way of the
 * caller. The result list and the highlighted or confirmed pickup are read from CustomerUiState,
 * so they show whatever the caller's search and selection handlers write back into it.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garrerel.customer.data.GeocodeResultDto
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.theme.GarrerelOrange

/**
 * Holds no state of its own, because pickupQuery and showPickupPinPicker are MutableState objects
 * owned by the caller, and writes made here reach the caller on recomposition. The ColumnScope
 * receiver lets the function emit its children straight into the caller's column.
 */
@Composable
internal fun ColumnScope.PickupCardContent(
    onPickupChanged: () -> Unit,
    onSearchPickup: (String) -> Unit,
    state: CustomerUiState,
    pickupQuery: MutableState<String>,
    showPickupPinPicker: MutableState<Boolean>,
    onSelectPickup: (GeocodeResultDto) -> Unit
) {
        Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.LocationOn, contentDescription = null, tint = GarrerelOrange)
                        Text(
                            text = "1. Choose pickup",
                            modifier = Modifier.padding(start = 8.dp),
                            fontWeight = FontWeight.Black,
                        )
                    }
                    // onPickupChanged fires before the new text is stored, and only when the text
                    // really differs, so events that leave the value unchanged do not notify the
                    // caller.
                    OutlinedTextField(
                        value = pickupQuery.value,
                        onValueChange = {
                            if (it != pickupQuery.value) onPickupChanged()
                            pickupQuery.value = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Pickup address") },
                        placeholder = { Text("Store, market or landmark") },
                        singleLine = true,
                    )
                    // Surrounding spaces don't count: "  ab " trims to "ab", length 2, and keeps
                    // the button disabled, while " abc" trims to length 3 and enables it.
                    val canSearchPickup = pickupQuery.value.trim().length >= 3
                    // The untrimmed query is passed on; only the enable check uses the trimmed
                    // length.
                    Button(
                        onClick = { onSearchPickup(pickupQuery.value) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canSearchPickup,
                    ) { Text("Search pickup") }
                    // Both dividers take weight 1f, so they split the leftover width equally and
                    // keep the OR label centred.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HorizontalDivider(modifier = Modifier.weight(1f))
                        Text(
                            "OR",
                            modifier = Modifier.padding(horizontal = 10.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                        )
                        HorizontalDivider(modifier = Modifier.weight(1f))
                    }
                    // Only raises the flag; showing the picker and clearing the flag are left to
                    // whoever reads showPickupPinPicker.
                    OutlinedButton(
                        onClick = {
                            showPickupPinPicker.value = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Default.LocationOn, contentDescription = null)
                        Text(
                            "Set pin on map",
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                    // The heading and cards appear only when the state holds at least one result;
                    // an empty list renders nothing in this block.
                    if (state.errandPickupResults.isNotEmpty()) {
                        Text(
                            "Select the exact result",
                            fontWeight = FontWeight.SemiBold,
                        )
                        for (result in state.errandPickupResults) {
                            // A click writes the label into the field directly, which bypasses
                            // onValueChange, so onPickupChanged is not called for a selection; the
                            // caller is then told through onSelectPickup.
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    pickupQuery.value = result.label
                                    onSelectPickup(result)
                                },
                                colors = CardDefaults.cardColors(
                                    containerColor =
                                        if (state.errandPickup == result) {
                                            // The highlighted card is the one equal to
                                            // state.errandPickup, so which card lights up depends
                                            // on how GeocodeResultDto defines equality.
                                            MaterialTheme.colorScheme.primaryContainer
                                        } else {
                                            MaterialTheme.colorScheme.surfaceVariant
                                        },
                                ),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Text(result.label, modifier = Modifier.padding(12.dp))
                            }
                        }
                    }
                    // The confirmation shows whenever a pickup is set, even when the result list
                    // is empty.
                    state.errandPickup?.let { pickup ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFEAF5EF),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Text(pickup.label, modifier = Modifier.padding(12.dp))
                        }
                    }
}
