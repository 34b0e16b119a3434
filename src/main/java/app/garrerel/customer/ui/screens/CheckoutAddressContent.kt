/*
 * Draws the delivery-address part of a checkout card inside a caller's Column: a header row with a
 * toggle button, one radio row per saved address, a hint when there are none, and an animated form
 * for a new address. The class holds no state of its own. The caller owns the selection and the
 * form's visibility and passes them in, and every user action only goes back out through the
 * callbacks.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.theme.GarrerelGreen

/** Card content for picking a saved delivery address or adding a new one. */
internal class CheckoutAddressContent(
    private val addresses: List<CustomerAddressDto>,
    private val showAddressForm: Boolean,
    private val onToggleAddressForm: () -> Unit,
    private val selectedAddressId: Long,
    private val onSelectAddress: (CustomerAddressDto) -> Unit,
    private val state: CustomerUiState,
    private val onSaveAddress: (label: String, address: String, notes: String, latitude: Double, longitude: Double) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // AddressSection is declared on ColumnScope so that Modifier.weight can be used in it, so
        // it has to be called through the scope the caller passes in.
        with(scope) {
            AddressSection()
        }
    }

    @Composable
    private fun ColumnScope.AddressSection() {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.LocationOn, contentDescription = null, tint = GarrerelGreen)
            // Weight 1f lets the title take the leftover width, which pushes the toggle button to
            // the end of the row.
            Text("Delivery address", fontWeight = FontWeight.Black, modifier = Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onToggleAddressForm) {
                AddressFormToggleText(showAddressForm)
            }
        }
        addresses.forEach { address ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // A row shows as selected only when its id equals selectedAddressId. If no id
                // matches, no radio is filled. Tapping a row only reports the DTO, so the caller
                // has to pass a new selectedAddressId back in.
                RadioButton(selected = address.id == selectedAddressId, onClick = { onSelectAddress(address) })
                Column(modifier = Modifier.weight(1f)) {
                    // For example, a default address labelled "Home" shows as "Home • Default".
                    Text("${address.label}${if (address.isDefault) " • Default" else ""}", fontWeight = FontWeight.Bold)
                    Text(address.address, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (addresses.isEmpty()) {
            Text("Choose your current location or pin the delivery point on the map.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The form is always shown when there is no saved address yet.
        AnimatedVisibility(visible = showAddressForm || addresses.isEmpty(), enter = expandVertically(tween(240)) + fadeIn(tween(220)), exit = shrinkVertically(tween(200)) + fadeOut(tween(140))) {
            // The form opens with the current coordinates taken from state, and a save goes
            // straight to the caller's callback.
            AddressLocationForm(state.currentLatitude, state.currentLongitude, onSaveAddress)
        }
    }

}

/**
 * The button reads "Close" while the form is open and "Add new" otherwise.
 */
@Composable
private fun AddressFormToggleText(showAddressForm: Boolean) = Text(if (showAddressForm) "Close" else "Add new")
