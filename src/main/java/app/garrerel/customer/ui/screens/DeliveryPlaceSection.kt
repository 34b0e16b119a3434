/*
 * Returns the content of the delivery place step as a lambda to run inside a card's column, rather
 * than drawing it directly. The caller owns all the state: the form toggle, the selected address
 * id, the instructions and the payment method arrive as MutableState holders, and taps write back
 * into them. Choosing an address also calls onClearQuote. The address form seeds itself from
 * state's current coordinates and passes its result to onSaveAddress.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.theme.GarrerelGreen

// Card content for the delivery place and payment step of the errand screen.
internal fun deliveryPlaceSection(
    addresses: List<CustomerAddressDto>,
    showAddressForm: MutableState<Boolean>,
    onClearQuote: () -> Unit,
    selectedAddressId: MutableState<Long?>,
    state: CustomerUiState,
    onSaveAddress: (String, String, String, Double, Double) -> Unit,
    instructions: MutableState<String>,
    paymentMethod: MutableState<String>,
) : @Composable ColumnScope.() -> Unit {
    // The returned lambda reads the MutableState values while it composes, so changes made through
    // these holders redraw the section.
    return {
            // The header's weighted title pushes the toggle to the row's end.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,) {
                Icon(imageVector = Icons.Default.LocationOn, contentDescription = null, tint = GarrerelGreen,)
                Text("3. Delivery place", fontWeight = FontWeight.Black, modifier = Modifier.weight(1F).padding(start = 8.dp),)
                // Toggle only flips showAddressForm; it leaves the selection and any quote alone.
                TextButton(onClick={ showAddressForm.value = !showAddressForm.value },) {
                    Text(text = "Toggle",)
                }
            }
            // The section never adds or removes addresses; it shows whatever list it is given.
            if (addresses.isEmpty()) {
                Text(text = "Use your current location or pin the delivery entrance directly on the map.", color = MaterialTheme.colorScheme.onSurfaceVariant,)
            } else {
                // Drawn in list order inside a plain column, so every address card is composed at
                // once.
                for (address  in addresses) {
                    // A null id, or one that matches no address in the list, leaves every card
                    // unhighlighted.
                    val selected = selectedAddressId.value == address.id
                    // Picking a card always runs onClearQuote, even when that address is already
                    // selected, so any earlier quote is dropped on every tap.
                    Card(onClick={ selectedAddressId.value = address.id ; onClearQuote() }, colors = CardDefaults.cardColors(containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant), modifier = Modifier.fillMaxWidth(),) {
                        // Label and address joined by a colon, e.g. "Home: Main St".
                        Text(text = "${address.label}: ${address.address}",)
                    }
                }
            }
            // The form is forced open while there are no saved addresses, so the toggle flips its
            // flag but changes nothing on screen until an address exists. The exit animations are
            // shorter than the enter ones.
            AnimatedVisibility(visible = showAddressForm.value || addresses.isEmpty(), enter = expandVertically(animationSpec = tween(durationMillis = 240,)) + fadeIn(animationSpec = tween(durationMillis = 220,)), exit = shrinkVertically(animationSpec = tween(durationMillis = 200,)) + fadeOut(animationSpec = tween(durationMillis = 140,)),) {
                // The same form as the saved places screen; a new card appears only once the
                // caller passes a list that holds the saved address.
                AddressLocationForm(state.currentLatitude, state.currentLongitude, onSaveAddress)
            }
            // Instructions are stored exactly as typed, with no trimming. An empty value is
            // allowed.
            OutlinedTextField(value = instructions.value, onValueChange={ instructions.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(text = "Instructions",) }, minLines = 2,)
            Text(text = "Payment", fontWeight = FontWeight.SemiBold,)
            Row(horizontalArrangement = Arrangement.spacedBy(space = 8.dp),) {
                // The lowercase key, not the label, is stored in paymentMethod. If it holds any
                // other value, no chip shows as selected.
                for ((method, label) in listOf("cash" to "Cash", "gcash" to "GCash", "card" to "Card")) {
                    // Tapping the selected chip sets the same key again, so a payment choice can
                    // change but never be cleared.
                    FilterChip(selected = paymentMethod.value == method, onClick={ paymentMethod.value = method }, label={ Text(text = label,) },)
                }
            }
    }
}
