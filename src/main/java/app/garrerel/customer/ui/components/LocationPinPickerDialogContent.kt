/*
 * Builds the body of a dialog for picking a map location: a title, guidance text, a map, a
 * coordinate readout, zoom buttons, and cancel and confirm buttons. The caller owns the latitude,
 * longitude and zoom state holders, and this code reads and writes their values. When the map
 * reports a new centre, both coordinates are written, and the map and readout recompose from them.
 * Confirm passes the coordinates current at click time to onConfirm, while cancel only calls
 * onDismiss.
 */
package app.garrerel.customer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The class is itself a composable function value, so invoking an instance emits the dialog body;
 * its state holders stay shared with whoever created them.
 */
private class LocationPinPickerDialogContent(
    val title: String,
    val guidance: String,
    val latitude: MutableState<Double>,
    val longitude: MutableState<Double>,
    val zoom: MutableState<Int>,
    val onDismiss: () -> Unit,
    val onConfirm: (Double, Double) -> Unit,
    val confirmLabel: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
            )
            Text(
                guidance,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Keyed on the state holders, not their values, so the same lambda is reused as the
            // pin moves; it is rebuilt only if different holders are passed in.
            val onLocationChange = remember(latitude, longitude) {
                { nextLat: Double, nextLon: Double ->
                    latitude.value = nextLat
                    longitude.value = nextLon
                }
            }

            // Reading each .value here subscribes this composition to the state, so a write from
            // onCenterChanged redraws the map with the new centre.
            PinnedLocationMap(
                latitude = latitude.value,
                longitude = longitude.value,
                zoom = zoom.value,
                onCenterChanged = onLocationChange,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFFF1EC),
                ) {
                    // The holders themselves are passed in, and their values are read inside
                    // PinCoordinates.
                    PinCoordinates(
                        latitude = latitude,
                        longitude = longitude,
                    )
                }
                
                // Zoom level is kept within 12..18
                val onMinusZoom = remember(zoom) {
                    { zoom.value = (zoom.value - 1).coerceAtLeast(MinimumPickerZoom) }
                }
                IconButton(onClick = onMinusZoom) { minusIcon() }
                
                // Each press raises zoom by one, clamped above at MaximumPickerZoom, so the map
                // receives a zoom no higher than that bound.
                val onPlusZoom = remember(zoom) {
                    { zoom.value = (zoom.value + 1).coerceAtMost(MaximumPickerZoom) }
                }
                IconButton(onClick = onPlusZoom) { plusIcon() }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                ) {
                    dismissLabel()
                }
                
                // The lambda reads the state when clicked, not when built, so the latest pin
                // position is confirmed even though the lambda itself is remembered.
                val onConfirmClick = remember(onConfirm, latitude, longitude) {
                    { 
                        onConfirm(latitude.value, longitude.value)
                    }
                }
                Button(
                    onClick = onConfirmClick,
                    modifier = Modifier.weight(1f),
                ) {
                    ButtonLabel(confirmLabel)
                }
            }
        }
    }
}

@Composable
private fun PinCoordinates(latitude: MutableState<Double>, longitude: MutableState<Double>) {
    // Locale.US fixes the decimal separator as a dot on every device; for example, 12.3456789 and
    // 5.0 format as "12.34568, 5.00000".
    Text(
        "%.5f, %.5f".format(Locale.US, latitude.value, longitude.value),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun minusIcon() = Icon(Icons.Default.Remove, contentDescription = "Zoom out")

@Composable
private fun plusIcon() = Icon(Icons.Default.Add, contentDescription = "Zoom in")

@Composable
private fun dismissLabel() = Text("Cancel")

@Composable
private fun ButtonLabel(label: String) = Text(label, fontWeight = FontWeight.Bold)
