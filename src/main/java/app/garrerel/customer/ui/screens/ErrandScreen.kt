/*
 * Builds the customer errand ordering screen as a scrolling column of cards (progress, pickup,
 * shopping list and budget, delivery place, route, checkout) plus a pickup pin-picker dialog.
 * Screen-local inputs live in remembered state, and some are handed to child sections as
 * MutableState holders so those sections can write them directly. The budget, item count and
 * selected address are derived from these inputs and feed both a four-step progress count and a
 * missing-requirements list that gates the checkout button. Two effects keep the delivery address
 * selection current and re-request a debounced quote whenever its inputs change, clearing any
 * stale quote first.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.data.GeocodeResultDto
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.components.LocationPinPickerDialog
import app.garrerel.customer.ui.components.money
import kotlinx.coroutines.delay
import java.util.Locale
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import app.garrerel.customer.ui.components.GarrerelCard
import app.garrerel.customer.ui.components.NativeRoutePreview

/**
 * Last-resort map centre for the pin picker, used only when the pickup, the current location and
 * the selected location all lack a coordinate.
 */
private const val DefaultErrandMapLatitude = 14.1136
private const val DefaultErrandMapLongitude = 121.5573

/**
 * Reports every user action upward through callbacks and never modifies CustomerUiState itself.
 */
@Composable
internal fun CustomerErrandScreen(
    state: CustomerUiState,
    onSearchPickup: (String) -> Unit,
    onSelectPickup: (GeocodeResultDto) -> Unit,
    onPickupChanged: () -> Unit,
    onClearQuote: () -> Unit,
    onQuote: (CustomerAddressDto, Double) -> Unit,
    onCheckout: (CustomerAddressDto, String, Double, String, String) -> Unit,
    onSaveAddress: (String, String, String, Double, Double) -> Unit
) {
    // A null workspace gives an empty list, so no address can be selected and the delivery step
    // stays missing.
    val addresses = state.workspace?.addresses.orEmpty()
    // The holder is kept alongside its delegated var so child sections get the same MutableState
    // that this screen reads.
    val selectedAddressIdState = remember { mutableStateOf<Long?>(null) }
    var selectedAddressId by selectedAddressIdState
    val showAddressFormState = remember { mutableStateOf(false) }
    var showAddressForm by showAddressFormState
    val showPickupPinPickerState = remember { mutableStateOf(false) }
    var showPickupPinPicker by showPickupPinPickerState
    // Seeded from the pickup label on first composition only: remember has no key, so later pickup
    // changes do not overwrite what the user typed.
    val pickupQueryState = remember { mutableStateOf(state.errandPickup?.label.orEmpty()) }
    var pickupQuery by pickupQueryState
    var orderText by remember { mutableStateOf("") }
    var budgetText by remember { mutableStateOf("") }
    val noteState = remember { mutableStateOf("") }
    val note by noteState
    val paymentMethodState = remember { mutableStateOf("cash") }
    val paymentMethod by paymentMethodState
    // For example, "12.5" gives 12.5, while "" or "abc" give null; "-5" parses to -5.0 but still
    // fails the budget > 0 checks below.
    val budget = budgetText.toDoubleOrNull()
    // Blank lines are ignored, so "eggs\n\nmilk\n " counts as 2 items.
    val itemCount = orderText.lines().count { it.isNotBlank() }
    val selectedAddress = addresses.firstOrNull { it.id == selectedAddressId }
    // Counts the true flags among the four steps. For example, with a pickup and an address set
    // but an empty list and no quote, the count is 2.
    val completedSteps = listOf(
        state.errandPickup != null,
        itemCount > 0 && budget != null && budget > 0,
        selectedAddress != null,
        state.errandQuote != null
    ).count { it }
    // A quote is not a requirement here, so the checkout button can become enabled before a quote
    // has arrived.
    val missingRequirements = buildList {
        if (state.errandPickup == null) add("pickup place")
        if (itemCount == 0) add("shopping list")
        if (budget == null || budget <= 0) add("item budget")
        if (selectedAddress == null) add("delivery place")
    }

    // Runs again whenever the address list or the latest saved id changes. It picks, in order, the
    // newly saved address, the still-present current selection, the default address, then the
    // first address.
    LaunchedEffect(addresses, state.latestSavedAddressId) {
        val nextAddress = addresses.firstOrNull { it.id == state.latestSavedAddressId }
            ?: addresses.firstOrNull { it.id == selectedAddressId }
            ?: addresses.firstOrNull { it.isDefault }
            ?: addresses.firstOrNull()
        // Only an actual change of selection closes the address form and drops the quote, which is
        // priced for one specific address.
        if (nextAddress != null && selectedAddressId != nextAddress.id) {
            selectedAddressId = nextAddress.id
            showAddressForm = false
            onClearQuote()
        }
    }

    // Any change to these keys cancels the running block, including a pending delay, so only the
    // last of several quick edits reaches onQuote.
    LaunchedEffect(
        state.errandPickup?.latitude,
        state.errandPickup?.longitude,
        selectedAddress?.id,
        budget,
        itemCount
    ) {
        // Cleared on every key change so that a quote for old inputs is never shown while a new
        // one is pending or the inputs are incomplete.
        onClearQuote()
        if (state.errandPickup != null && selectedAddress != null && budget != null && budget > 0 && itemCount > 0) {
            // Wait briefly before requesting a quote so rapid edits don't each trigger one.
            delay(550)
            // The quote is requested with only the address and the budget; the list text itself is
            // not passed.
            onQuote(selectedAddress, budget)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8F6)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ErrandProgressItem(completedSteps = completedSteps) }

        item {
            GarrerelCard(Modifier.fillMaxWidth()) {
                PickupCardContent(
                    onPickupChanged = onPickupChanged,
                    onSearchPickup = onSearchPickup,
                    state = state,
                    pickupQuery = pickupQueryState,
                    showPickupPinPicker = showPickupPinPickerState,
                    onSelectPickup = onSelectPickup,
                )
            }
        }
        item {
            // The setter lambdas write this screen's own state, so itemCount and the quote effect
            // react to the edits.
            ShoppingListItem(onClearQuote = onClearQuote, orderText = orderText, onSetOrderText = { orderText = it }, itemCount = itemCount, budgetText = budgetText, onSetBudgetText = { budgetText = it })
        }
        item {
            GarrerelCard(
                Modifier.fillMaxWidth(),
                content = deliveryPlaceSection(
                    addresses = addresses,
                    showAddressForm = showAddressFormState,
                    onClearQuote = onClearQuote,
                    selectedAddressId = selectedAddressIdState,
                    state = state,
                    onSaveAddress = onSaveAddress,
                    instructions = noteState,
                    paymentMethod = paymentMethodState,
                ),
            )
        }
        // The route item needs both ends, so it is left out until pickup and address are both
        // set.
        if (state.errandPickup != null && selectedAddress != null) {
            // The local selectedAddress is smart-cast to non-null by the enclosing check, so it
            // can be passed as a non-null parameter.
            item {
                RouteItem(state = state, selectedAddress = selectedAddress)
            }
        }
        item {
            CheckoutItem(state = state, missingRequirements = missingRequirements, selectedAddress = selectedAddress, budget = budget, onCheckout = onCheckout, orderText = orderText, note = note, paymentMethod = paymentMethod)
        }
    }

    // The dialog is composed outside the LazyColumn and is shown only while the flag is true; both
    // dismiss and confirm reset the flag.
    if (showPickupPinPicker) {
        // Starts the map at the first available coordinate, falling back to the module defaults.
        // On confirm, the typed query is kept as the label if it has at least 3 characters after
        // trimming; otherwise a coordinate label is built, for example "Pinned pickup · 10.50000,
        // 7.25000".
        LocationPinPickerDialog(
            initialLatitude = state.errandPickup?.latitude ?: state.currentLatitude ?: state.selectedLocation?.latitude ?: DefaultErrandMapLatitude,
            initialLongitude = state.errandPickup?.longitude ?: state.currentLongitude ?: state.selectedLocation?.longitude ?: DefaultErrandMapLongitude,
            title = "Pin the pickup location",
            guidance = "Move the map until the orange pin is on the exact store entrance or pickup meeting point.",
            confirmLabel = "Use pickup pin",
            onDismiss = { showPickupPinPicker = false },
            onConfirm = { latitude, longitude ->
                val label = pickupQuery.trim().takeIf { it.length >= 3 }
                    ?: "Pinned pickup · ${latitude.shortCoordinate()}, ${longitude.shortCoordinate()}"
                pickupQuery = label
                onSelectPickup(GeocodeResultDto(label = label, latitude = latitude, longitude = longitude))
                showPickupPinPicker = false
            }
        )
    }

}

/**
 * Shows a label on the left and the amount, formatted by money from centavos, on the right;
 * emphasized switches both texts to Black weight.
 */
@Composable
internal fun EstimateRow(label: String, centavos: Long, emphasized: Boolean = false) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(label, fontWeight = if (emphasized) FontWeight.Black else FontWeight.Normal)
        Text(money(centavos), fontWeight = if (emphasized) FontWeight.Black else FontWeight.SemiBold)
    }
}

/**
 * Locale.US keeps a dot as the decimal separator on any device locale, and five decimals are
 * always printed, so 7.25 becomes "7.25000".
 */
private fun Double.shortCoordinate(): String = "%.5f".format(Locale.US, this)

/**
 * The progress fraction is completedSteps / 4, so 3 completed steps draws a bar at 0.75.
 */
@Composable
private fun ErrandProgressItem(completedSteps: Int) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        Text("Garrerel Errand", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        Text("$completedSteps of 4 steps ready", color = MaterialTheme.colorScheme.onSurfaceVariant)
        LinearProgressIndicator(progress = { completedSteps / 4f }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Every keystroke in either field also clears the quote at once, before the debounced effect runs
 * again.
 */
@Composable
private fun ShoppingListItem(onClearQuote: () -> Unit, orderText: String, onSetOrderText: (String) -> Unit, itemCount: Int, budgetText: String, onSetBudgetText: (String) -> Unit) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        Text("2. Shopping list and budget", fontWeight = FontWeight.Black)
        OutlinedTextField(
            value = orderText,
            onValueChange = { onSetOrderText(it); onClearQuote() },
            label = { Text("One item per line") },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )
        // Pluralises the count, so 1 shows "1 item" and 0 shows "0 items".
        Text("$itemCount item${if (itemCount == 1) "" else "s"}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            value = budgetText,
            onValueChange = { onSetBudgetText(it); onClearQuote() },
            label = { Text("Item budget (₱)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The caller already checks that a pickup exists; the local val is still needed because the state
 * property cannot be smart-cast, and the function returns without drawing if the pickup is null.
 */
@Composable
private fun RouteItem(state: CustomerUiState, selectedAddress: CustomerAddressDto) {
    val pickup = state.errandPickup ?: return
    GarrerelCard(Modifier.fillMaxWidth()) {
        Text("Route", fontWeight = FontWeight.Black)
        NativeRoutePreview(pickup.latitude, pickup.longitude, selectedAddress.latitude, selectedAddress.longitude)
        Text("${pickup.label} → ${selectedAddress.label}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Lists any missing inputs, shows the quote breakdown when one exists, and places the errand.
 */
@Composable
private fun CheckoutItem(
    state: CustomerUiState,
    missingRequirements: List<String>,
    selectedAddress: CustomerAddressDto?,
    budget: Double?,
    onCheckout: (CustomerAddressDto, String, Double, String, String) -> Unit,
    orderText: String,
    note: String,
    paymentMethod: String,
) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        Text("4. Estimate and place errand", fontWeight = FontWeight.Black)
        if (missingRequirements.isNotEmpty()) {
            Text("Still needed: ${missingRequirements.joinToString(", ")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The four rows are shown only while a quote is present, so they disappear each time the
        // quote is cleared.
        state.errandQuote?.let { quote ->
            EstimateRow("Item budget", quote.itemBudgetCentavos)
            EstimateRow("Errand fee", quote.errandFeeCentavos)
            EstimateRow("Delivery fee", quote.deliveryFeeCentavos)
            EstimateRow("Estimated maximum total", quote.customerTotalCentavos, emphasized = true)
        }
        // The null checks are repeated inside onClick because the parameters are nullable. The
        // button is disabled while any requirement is missing or while state.busy is true.
        Button(
            onClick = {
                if (selectedAddress != null && budget != null) onCheckout(selectedAddress, orderText, budget, note, paymentMethod)
            },
            enabled = missingRequirements.isEmpty() && !state.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Place errand", fontWeight = FontWeight.Black) }
    }
}
