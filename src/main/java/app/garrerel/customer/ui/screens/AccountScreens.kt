/*
 * Compose screens for the customer's account: a menu screen plus the profile, saved places,
 * password and coupon pages it links to. Each reads state.workspace, treating a missing workspace
 * as empty, and hands every change up through callbacks rather than saving anything itself. Local
 * form state lives in remember. The profile fields reset when the customer value changes, and the
 * add-place toggle resets when a new saved address id arrives. The deletion dialog holds its
 * password only while open.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.components.GarrerelCard
import app.garrerel.customer.ui.components.MenuGroup
import app.garrerel.customer.ui.components.MenuRow
import app.garrerel.customer.ui.components.money
import app.garrerel.customer.ui.theme.GarrerelCoral
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange
import app.garrerel.customer.updates.CheckAppUpdatesButton

/** The account menu: counts from the workspace, rows to each page, policies, updates and sign-out. */
@Composable
fun CustomerAccountScreen(
    state: CustomerUiState,
    onProfile: () -> Unit,
    onAddresses: () -> Unit,
    onSecurity: () -> Unit,
    onCoupons: () -> Unit,
    onLogout: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenAccountDeletion: () -> Unit,
    onDeleteAccount: (String) -> Unit,
    onNotifications: () -> Unit,
    onSupport: () -> Unit,
    onChangeLocation: () -> Unit,
) {
    // The workspace may be null before it loads; every read below falls back to a placeholder,
    // empty or zero.
    val workspace = state.workspace
    // Counted once and passed to both the metrics and the orders group, so both show the same
    // number.
    val couponCount = workspace?.coupons?.size ?: 0
    // Remembered without a key, so it survives recomposition but not the screen leaving
    // composition.
    var confirmDeletion by remember { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(GarrerelCream),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Column {
                // A generic title stands in while the name is unknown.
                Text(workspace?.customer?.name ?: "My account", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                workspace?.customer?.phone?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        // Order counts fall back to zero when there is no summary.
        item { AccountMetricsItem(workspace?.summary?.totalOrders ?: 0, workspace?.summary?.activeOrders ?: 0, couponCount).invoke(this, 0) }
        item { AccountMenuItem(onProfile, state, onAddresses, onChangeLocation, onSecurity).invoke(this, 0) }
        item { OrdersItem(state, onNotifications, couponCount, onCoupons).invoke(this, 0) }
        item {
            MenuGroup(title = "Help and policies") {
                MenuRow(Icons.Default.SupportAgent, "Help & Support", "Report a problem with an order", onSupport)
                // The dividers use a faded outline colour, so they separate rows without competing
                // with them.
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f))
                MenuRow(Icons.Default.Policy, "Privacy policy", "How your data is used", onOpenPrivacy)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f))
                MenuRow(Icons.AutoMirrored.Filled.OpenInNew, "Account deletion", "How to delete your account and data", onOpenAccountDeletion)
            }
        }
        item { CheckAppUpdatesButton() }
        item {
            // Sign-out goes straight to onLogout with no confirmation, unlike deletion below.
            Button(onClick = onLogout, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = GarrerelOrange)) {
                Text("Sign out", fontWeight = FontWeight.Black)
            }
        }
        item {
            // Only opens the confirmation; nothing is deleted here.
            TextButton(onClick = { confirmDeletion = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Delete my account", color = GarrerelCoral, fontWeight = FontWeight.Bold)
            }
        }
    }
    // The dialog sits outside the LazyColumn, so it shows however far the list is scrolled.
    if (confirmDeletion) {
        // Remembered inside the if, so the password is dropped whenever the dialog closes and a
        // reopened dialog starts empty.
        var password by remember { mutableStateOf("") }
        // Confirm closes the dialog first, then sends the password as typed, untrimmed. It is
        // enabled only for a non-blank value, so "   " keeps it disabled. Dismissing or Keep
        // account just closes it.
        AlertDialog(
            onDismissRequest = { confirmDeletion = false },
            title = { Text("Delete account", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("This removes your account and signs you out. Enter your current password to confirm.")
                    // PasswordVisualTransformation masks only what is drawn; password still holds
                    // the real text.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Current password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = { confirmDeletion = false; onDeleteAccount(password) },
                    enabled = password.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = GarrerelCoral),
                ) { Text("Delete") }
            },
            dismissButton = { OutlinedButton(onClick = { confirmDeletion = false }) { Text("Keep account") } },
        )
    }
}

/**
 * A value over a label in a card; the caller's modifier sets its size, e.g. a weight inside a row.
 */
@Composable
internal fun AccountMetric(value: String, label: String, modifier: Modifier = Modifier) {
    GarrerelCard(modifier) {
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, color = GarrerelGreen)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Title first, then the caller's fields, in a full-width card.
 */
@Composable
internal fun AccountFormCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        Text(title, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

@Composable
fun CustomerProfileScreen(state: CustomerUiState, onSave: (String, String) -> Unit) {
    // Null until the workspace loads; both fields then start empty.
    val customer = state.workspace?.customer
    // Keyed on customer, so a different customer value from state replaces any unsaved edits with
    // the stored name and phone.
    val name = remember(customer) { mutableStateOf(customer?.name.orEmpty()) }
    val phone = remember(customer) { mutableStateOf(customer?.phone.orEmpty()) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            AccountFormCard(title = "Personal information") {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    phone.value,
                    { phone.value = it },
                    label = { Text("Mobile number") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The save button gets the state holders themselves, not copies of their text.
        item { with(CustomerProfileSaveButton(onSave, name, phone)) { Content() } }
    }
}

@Composable
fun CustomerAddressesScreen(
    state: CustomerUiState,
    onSave: (String, String, String, Double, Double) -> Unit,
    onDelete: (Long) -> Unit,
) {
    // No workspace counts as no addresses.
    val addresses = state.workspace?.addresses.orEmpty()
    // A successful save gives a new id, which closes the form.
    var adding by remember(state.latestSavedAddressId) { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With no addresses, both this note and the add form below show.
        if (addresses.isEmpty()) item { Text("No saved places yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Keyed by id; Compose rejects duplicate keys in one list.
        items(addresses, key = { it.id }) { address ->
            GarrerelCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A default address gets a suffix, e.g. "Home • Default".
                        Text("${address.label}${if (address.isDefault) " • Default" else ""}", fontWeight = FontWeight.Black)
                        Text(address.address, style = MaterialTheme.typography.bodySmall)
                    }
                    // Deletes at once by id, with no confirmation.
                    IconButton(onClick = { onDelete(address.id) }) { Icon(Icons.Default.Delete, contentDescription = "Delete ${address.label}") }
                }
            }
        }
        item {
            // The form is forced open while the list is empty, so a first place needs no extra
            // tap. After a save, the new id resets adding, and the form collapses behind the
            // button.
            if (adding || addresses.isEmpty()) {
                // The current coordinates from state seed the form, which hands its result to
                // onSave unchanged.
                AccountFormCard(title = "Add a place") { AddressLocationForm(state.currentLatitude, state.currentLongitude, onSave) }
            } else {
                OutlinedButton(onClick = { adding = true }, modifier = Modifier.fillMaxWidth()) { Text("Add a place") }
            }
        }
    }
}

@Composable
fun CustomerSecurityScreen(onSave: (String, String, String) -> Unit) {
    // The three fields are remembered without keys, so they keep their text across recompositions
    // and clear only when the screen leaves composition.
    val current = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The form card and the save button get the same holders, so what one writes the other
        // sees.
        item { with(SecurityFormCard(current, password, confirmation)) { Content() } }
        item { with(SecuritySaveButton(onSave, current, password, confirmation)) { Content() } }
    }
}

@Composable
fun CustomerCouponsScreen(state: CustomerUiState) {
    // No workspace counts as no coupons.
    val coupons = state.workspace?.coupons.orEmpty()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (coupons.isEmpty()) item { Text("No coupons available right now.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Keyed by coupon id, so duplicate ids are rejected.
        items(coupons, key = { it.id }) { coupon ->
            GarrerelCard(Modifier.fillMaxWidth()) {
                Text(coupon.label, fontWeight = FontWeight.Black)
                Text(coupon.code, color = GarrerelOrange, fontWeight = FontWeight.Black)
                // Only positive minimums show; 50000 reads "Minimum order ₱500.00".
                if (coupon.minimumOrderCentavos > 0) Text("Minimum order ${money(coupon.minimumOrderCentavos)}", style = MaterialTheme.typography.bodySmall)
                // The expiry is shown exactly as received, without reformatting.
                coupon.expiresAt?.let { Text("Expires $it", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
