/*
 * Draws the service location picker as one scrolling list, driven only by CustomerUiState and
 * callbacks, with no state of its own. The header and detect button come first. Optional notices
 * follow: permission off, a message, and an error with retry. Then come a spinner while loading,
 * one card per location, and the policy links. Each tap goes straight up through a callback, so
 * detecting, selecting and retrying all happen in the caller.
 */
package app.garrerel.customer.ui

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garrerel.customer.data.OperatorLocation
import app.garrerel.customer.ui.components.GarrerelCard
import app.garrerel.customer.ui.theme.GarrerelCoral
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelGreen
import java.util.Locale

/** First screen while no service location is chosen: detect the nearest one or pick from the list. */
@Composable
fun LocationChooserScreen(
    state: CustomerUiState,
    permissionDenied: Boolean,
    onDetect: () -> Unit,
    onSelectLocation: (OperatorLocation) -> Unit,
    onRetry: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenDeletion: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(GarrerelCream),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Choose your Garrerel location", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                Text("Stores, prices and riders depend on the service location.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        item {
            // Disabled while detecting, so a second tap cannot start another lookup; the label
            // below switches at the same moment.
            Button(onClick = onDetect, enabled = !state.isDetecting, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.MyLocation, contentDescription = null)
                Text(if (state.isDetecting) "Finding nearest location…" else "Use my current location", Modifier.padding(start = 8.dp))
            }
        }
        // Shown above the list, not instead of it, so the user can still pick by hand.
        if (permissionDenied) item { Text("Location permission is off. Choose a location below.", color = GarrerelCoral) }
        // The message and the error are independent, so both can show at once.
        state.message?.let { item { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
        state.error?.let { error ->
            item {
                // Weight 1 lets the error text take the row's spare width, keeping Retry at its
                // own size on the right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = GarrerelCoral)
                    OutlinedButton(onClick = onRetry) { Text("Retry") }
                }
            }
        }
        // The spinner does not hide the cards; locations already in state stay visible while
        // loading.
        if (state.isLoading) item { CircularProgressIndicator(color = GarrerelGreen) }
        // Keyed by location id, so each card keeps its identity when the list reorders; Compose
        // rejects duplicate keys in one list.
        items(state.locations, key = { it.id }) { location ->
            GarrerelCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.LocationOn, contentDescription = null, tint = GarrerelGreen)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(location.locationLabel, fontWeight = FontWeight.Black)
                        // The address line is left out when null.
                        location.serviceCenterAddress?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // Locale.US forces a dot decimal whatever the device language: 2.34 reads
                        // "2.3 km away". A null distance hides the line.
                        location.distanceKm?.let { Text("%.1f km away".format(Locale.US, it), color = GarrerelGreen, style = MaterialTheme.typography.bodySmall) }
                    }
                    Button(onClick = { onSelectLocation(location) }) { Text("Choose") }
                }
            }
        }
        // The policy links stay reachable without choosing a location.
        item {
            Row {
                TextButton(onClick = onOpenPrivacy) { Text("Privacy Policy") }
                TextButton(onClick = onOpenDeletion) { Text("Account deletion") }
            }
        }
    }
}
