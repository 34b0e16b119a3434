package app.garrerel.customer.ui.screens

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

private const val DefaultErrandMapLatitude = 14.1136
private const val DefaultErrandMapLongitude = 121.5573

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
    val workspace = state.workspace
    val addresses = workspace?.addresses.orEmpty()
    var selectedAddressId by remember { mutableStateOf<Long?>(null) }
    var showAddressForm by remember { mutableStateOf(false) }
    var showPickupPinPicker by remember { mutableStateOf(false) }
    // Read only on first composition; a later change to errandPickup does not reset the typed
    // query.
    var pickupQuery by remember { mutableStateOf(state.errandPickup?.label.orEmpty()) }
    var orderText by remember { mutableStateOf("") }
    var budgetText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var paymentMethod by remember { mutableStateOf("cash") }
    // Non-numeric text gives null, and null or a value of zero or less counts as a missing budget.
    // The parsed Double goes to onQuote and onCheckout unchanged.
    val budgetCentavos = budgetText.toDoubleOrNull()
    // Blank lines are not items, so "eggs\n\nmilk" counts 2.
    val itemCount = orderText.lines().count { it.isNotBlank() }
    val selectedAddress = addresses.firstOrNull { it.id == selectedAddressId }
    // Counts 0 to 4 finished steps. The quote counts as a step here but is not listed in
    // missingRequirements.
    val completedSteps = listOf(
        state.errandPickup != null,
        itemCount > 0 && budgetCentavos != null && budgetCentavos > 0,
        selectedAddress != null,
        state.errandQuote != null
    ).count { it }
    val missingRequirements = buildList {
        if (state.errandPickup == null) add("pickup place")
        if (itemCount == 0) add("shopping list")
        if (budgetCentavos == null || budgetCentavos <= 0) add("item budget")
        if (selectedAddress == null) add("delivery place")
    }

    // Selection priority: the newly saved address, then the current pick, then the default, then
    // the first. The quote is cleared only when the selection actually changes. With no addresses
    // the selection is left alone.
    LaunchedEffect(addresses, state.latestSavedAddressId) {
        val nextAddress = addresses.firstOrNull { it.id == state.latestSavedAddressId }
            ?: addresses.firstOrNull { it.id == selectedAddressId }
            ?: addresses.firstOrNull { it.isDefault }
            ?: addresses.firstOrNull()
        if (nextAddress != null && selectedAddressId != nextAddress.id) {
            selectedAddressId = nextAddress.id
            showAddressForm = false
            onClearQuote()
        }
    }

    // Any change to these keys cancels the running effect, including a pending delay, so only the
    // last edit in a burst reaches onQuote. The stale quote is cleared first so it never sits
    // beside changed inputs.
    LaunchedEffect(
        state.errandPickup?.latitude,
        state.errandPickup?.longitude,
        selectedAddress?.id,
        budgetCentavos,
        itemCount
    ) {
        onClearQuote()
        val address = selectedAddress
        if (state.errandPickup != null && address != null && budgetCentavos != null && budgetCentavos > 0 && itemCount > 0) {
            // Wait briefly before requesting a quote so rapid edits don't each trigger one.
            delay(550)
            onQuote(address, budgetCentavos)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF7F8F6)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ErrandProgressItem(completedSteps = completedSteps) }

        item {
            PickupItem(
                onPickupChanged = onPickupChanged,
                onSearchPickup = onSearchPickup,
                state = state,
                pickupQuery = pickupQuery,
                onSetPickupQuery = { pickupQuery = it },
                onSetShowPickupPinPicker = { showPickupPinPicker = it },
                onSelectPickup = onSelectPickup,
            )
        }
        item {
            ItemsItem(onClearQuote = onClearQuote, orderText = orderText, onSetOrderText = { orderText = it }, itemCount = itemCount, budgetText = budgetText, onSetBudgetText = { budgetText = it })
        }
        item {
            AddressItem(
                addresses = addresses,
                showAddressForm = showAddressForm,
                onSetShowAddressForm = { showAddressForm = it },
                onClearQuote = onClearQuote,
                selectedAddressId = selectedAddressId,
                onSetSelectedAddressId = { selectedAddressId = it },
                state = state,
                onSaveAddress = onSaveAddress,
                note = note,
                onSetNote = { note = it },
                paymentMethod = paymentMethod,
                onSetPaymentMethod = { paymentMethod = it },
            )
        }
        // The delivery item needs both ends, so it is left out until pickup and address are both
        // set.
        if (state.errandPickup != null && selectedAddress != null) {
            item {
                DeliveryItem(state = state, selectedAddress = selectedAddress)
            }
        }
        item {
            CheckoutItem(state = state, missingRequirements = missingRequirements, selectedAddress = selectedAddress, budgetCentavos = budgetCentavos, onCheckout = onCheckout, orderText = orderText, note = note, paymentMethod = paymentMethod)
        }
    }

    if (showPickupPinPicker) {
        LocationPinPickerDialog(
            fallbackLatitude = state.errandPickup?.latitude ?: state.currentLatitude ?: state.selectedLocation?.latitude ?: DefaultErrandMapLatitude,
            fallbackLongitude = state.errandPickup?.longitude ?: state.currentLongitude ?: state.selectedLocation?.longitude ?: DefaultErrandMapLongitude,
            title = "Pin the pickup location",
            subtitle = "Move the map until the orange pin is on the exact store entrance or pickup meeting point.",
            actionLabel = "Use pickup pin",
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

@Composable
internal fun EstimateRow(label: String, centavos: Long, emphasized: Boolean = false) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(label, fontWeight = if (emphasized) FontWeight.Black else FontWeight.Normal)
        Text(centavos.money(), fontWeight = if (emphasized) FontWeight.Black else FontWeight.SemiBold)
    }
}

/**
 * Locale.US keeps the dot as decimal separator whatever the device locale.
 */
private fun Double.shortCoordinate(): String = "%.5f".format(Locale.US, this)
