/*
 * Renders the customer cart as a two-stage flow. CustomerCartScreen keeps the stage, chosen
 * address, coupon, rider instructions and payment method in remembered state, and switches between
 * CartItemsStage and CheckoutStage with a horizontal slide. Changes to the cart, addresses and
 * orders are not made here: they go out through the callbacks, and the screen only reads
 * CustomerUiState. Being in checkout with an address selected triggers a debounced onQuote call,
 * and PlaceOrderSection shows the returned quote before onCheckout is called. AddressLocationForm
 * collects a label, a written address and a map point, taken from the device location or a pin
 * picker, and hands them to onSave.
 */
package app.garrerel.customer.ui.screens

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.location.LocationHelper
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.components.LocationPinPickerDialog
import app.garrerel.customer.ui.components.money
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.ui.Modifier
import app.garrerel.customer.data.CartLine
import app.garrerel.customer.data.CustomerDto
import app.garrerel.customer.ui.components.GarrerelCard
import app.garrerel.customer.ui.components.RouteMapPreview
import java.util.Locale

/**
 * Fallback starting point for the pin picker. It is used only when the form has no chosen point
 * and the caller passed no initial coordinates.
 */
private const val DefaultMapLatitude = 14.1136
private const val DefaultMapLongitude = 121.5573

/**
 * onCheckout receives the address, rider instructions, payment code and coupon, in that order.
 * onSaveAddress receives the label, written address, instructions, latitude and longitude, which
 * matches AddressLocationForm's onSave.
 */
@Composable
fun CustomerCartScreen(
    state: CustomerUiState,
    onSignIn: () -> Unit,
    onQuantity: (String, Int) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
    onAddMore: () -> Unit,
    onQuote: (CustomerAddressDto, String) -> Unit,
    onCheckout: (CustomerAddressDto, String, String, String) -> Unit,
    onSaveAddress: (String, String, String, Double, Double) -> Unit,
) {
    // A null workspace yields an empty list, so the selection effect below falls back to id 0L,
    // which matches no address.
    val addresses = state.workspace?.addresses.orEmpty()
    // The stage drives AnimatedContent, BackHandler and the quote effect. It starts on ITEMS
    // whenever this composable enters composition.
    var stage by remember { mutableStateOf(CartStage.ITEMS) }
    // 0L means no selection; the effect below uses it when no address exists.
    var selectedAddressId by remember { mutableLongStateOf(0L) }
    var coupon by remember { mutableStateOf("") }
    var instructions by remember { mutableStateOf("") }
    // Payment codes match the chip keys in InstructionsSection. Cash is the first chip, so one
    // chip shows as selected from the start.
    var payment by remember { mutableStateOf("cash") }
    var showAddressForm by remember { mutableStateOf(false) }

    // Back is intercepted only in checkout, where it returns to the item list. On ITEMS the press
    // passes on to the next handler.
    BackHandler(enabled = stage == CartStage.CHECKOUT) { stage = CartStage.ITEMS }
    // Prefer the newly saved address; otherwise keep the selection valid (default, then first address).
    LaunchedEffect(addresses, state.latestSavedAddressId) {
        // The let block ends with an assignment, so it returns Unit, and the run branch runs only
        // when the saved id is not in the list. Example: addresses 4 and 7, with 7 as the default,
        // no saved id and selection 0: run selects 7. After address 9 is saved, the effect reruns,
        // selects 9 and closes the address form.
        addresses.firstOrNull { it.id == state.latestSavedAddressId }?.let {
            selectedAddressId = it.id
            showAddressForm = false
        } ?: run {
            // A selection that still exists is left alone, so the user's choice survives list
            // refreshes.
            if (addresses.none { it.id == selectedAddressId }) {
                selectedAddressId = addresses.firstOrNull { it.isDefault }?.id ?: addresses.firstOrNull()?.id ?: 0L
            }
        }
    }
    // Keyed on the boolean rather than the list, so it reruns only when emptiness flips. Removing
    // the last line during checkout sends the user back to the items stage.
    LaunchedEffect(state.cart.isEmpty()) {
        if (state.cart.isEmpty()) stage = CartStage.ITEMS
    }

    // Looked up on every recomposition. If the address was deleted, this is null until the effect
    // above picks a replacement.
    val selectedAddress = addresses.firstOrNull { it.id == selectedAddressId }
    // Any key change cancels the pending effect and restarts it, so the delay works as a debounce.
    // Typing SAVE10 with gaps under 450 ms sends one quote, for the final code, after the last
    // keystroke. A change in the cart total during checkout also requests a fresh quote.
    LaunchedEffect(stage, selectedAddress?.id, coupon, state.cartTotalCentavos) {
        if (stage == CartStage.CHECKOUT && selectedAddress != null && state.cart.isNotEmpty()) {
            delay(450)
            onQuote(selectedAddress, coupon.trim())
        }
    }

    // The direction depends on the target. Going to checkout, the new page enters from a third of
    // the width on the right while the old page leaves by a quarter width to the left; going back
    // mirrors this. In a 1080 px wide container, checkout starts 360 px to the right and the list
    // exits to -270 px.
    AnimatedContent(
        targetState = stage,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = {
            if (targetState == CartStage.CHECKOUT) {
                (slideInHorizontally(animationSpec = tween(280)) { it / 3 } + fadeIn(tween(220))) togetherWith
                    (slideOutHorizontally(animationSpec = tween(220)) { -it / 4 } + fadeOut(tween(180)))
            } else {
                (slideInHorizontally(animationSpec = tween(280)) { -it / 3 } + fadeIn(tween(220))) togetherWith
                    (slideOutHorizontally(animationSpec = tween(220)) { it / 4 } + fadeOut(tween(180)))
            }
        },
        label = "cart-checkout-stage",
    ) {
        // it is the animated target, not the live stage variable, so the outgoing page keeps
        // drawing its own stage during the transition.
        when (it) {
            // onContinue requires sign-in. A signed-out tap calls onSignIn and leaves the stage on
            // ITEMS.
            CartStage.ITEMS -> CartItemsStage(
                state = state,
                onSignIn = onSignIn,
                onQuantity = onQuantity,
                onRemove = onRemove,
                onClear = onClear,
                onAddMore = onAddMore,
                onContinue = {
                    if (!state.signedIn) onSignIn() else stage = CartStage.CHECKOUT
                },
            )

            // Coupon edits are upper-cased before they are stored. Place order uses the address
            // resolved in CustomerCartScreen and does nothing when none is selected. The quote
            // gets the trimmed coupon, while the order gets the coupon as stored.
            CartStage.CHECKOUT -> CheckoutStage(
                state = state,
                addresses = addresses,
                selectedAddressId = selectedAddressId,
                coupon = coupon,
                instructions = instructions,
                payment = payment,
                showAddressForm = showAddressForm,
                onBack = { stage = CartStage.ITEMS },
                onSelectAddress = { selectedAddressId = it.id },
                onCouponChanged = { coupon = it.uppercase() },
                onInstructionsChanged = { instructions = it },
                onPaymentChanged = { payment = it },
                onToggleAddressForm = { showAddressForm = !showAddressForm },
                onSaveAddress = onSaveAddress,
                onPlaceOrder = {
                    selectedAddress?.let { onCheckout(it, instructions, payment, coupon) }
                },
            )
        }
    }
}

/**
 * An empty cart shows only the empty-state item. Otherwise the list shows the summary, one card
 * per line, the add-more button and the footer.
 */
@Composable
private fun CartItemsStage(
    state: CustomerUiState,
    onSignIn: () -> Unit,
    onQuantity: (String, Int) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
    onAddMore: () -> Unit,
    onContinue: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8F6)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (state.cart.isEmpty()) {
            item { EmptyCartItem(onAddMore) }
        } else {
            item { CartSummaryItem(state = state, onClear = onClear) }
            // Lines are keyed by signature, and LazyColumn requires these keys to be unique.
            // Stable keys keep each row attached to its line when quantities change or lines are
            // removed.
            items(state.cart, key = { it.signature }) { line ->
                CartLineItem(line = line, onRemove = onRemove, onQuantity = onQuantity)
            }
            item { CartAddMoreRow(onAddMore) }
            item { CartFooter(state = state, onContinue = onContinue, onSignIn = onSignIn) }
        }
    }
}

/**
 * All values here come in as parameters, so this stage only reads them and forwards edits through
 * the callbacks.
 */
@Composable
private fun CheckoutStage(
    state: CustomerUiState,
    addresses: List<CustomerAddressDto>,
    selectedAddressId: Long,
    coupon: String,
    instructions: String,
    payment: String,
    showAddressForm: Boolean,
    onBack: () -> Unit,
    onSelectAddress: (CustomerAddressDto) -> Unit,
    onCouponChanged: (String) -> Unit,
    onInstructionsChanged: (String) -> Unit,
    onPaymentChanged: (String) -> Unit,
    onToggleAddressForm: () -> Unit,
    onSaveAddress: (String, String, String, Double, Double) -> Unit,
    onPlaceOrder: () -> Unit,
) {
    // The same lookup as in CustomerCartScreen, repeated because only the id is passed down.
    val selectedAddress = addresses.firstOrNull { it.id == selectedAddressId }
    // The merchant of the first cart line is the pickup point only when state.selectedMerchant is
    // that merchant and both its coordinates are non-zero; 0.0 in either counts as unset.
    // Otherwise pickup falls back to state.selectedLocation. Example: a merchant at (14.2, 0.0)
    // fails the check, so the selected location is used.
    val selectedMerchantId = state.cart.firstOrNull()?.merchantId
    val selectedMerchant = state.selectedMerchant?.takeIf { it.id == selectedMerchantId }
    val useMerchantForPickup = selectedMerchant != null &&
        selectedMerchant.latitude != 0.0 &&
        selectedMerchant.longitude != 0.0
    // This can be null on the fallback path when no location is selected; the map item is then
    // skipped.
    val pickupLatitude = if (useMerchantForPickup) selectedMerchant?.latitude else state.selectedLocation?.latitude
    val pickupLongitude = if (useMerchantForPickup) selectedMerchant?.longitude else state.selectedLocation?.longitude
    val pickupName = if (useMerchantForPickup) selectedMerchant?.name.orEmpty() else state.selectedLocation?.locationLabel.orEmpty()
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8F6)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { CheckoutHeader(onBack = onBack) }
        // The customer card appears only when the workspace has a customer.
        state.workspace?.customer?.let { customer -> item { CustomerSummary(customer) } }
        item {
            // CheckoutAddressContent returns a value that is invoked with the card's receiver, so
            // the address picker is drawn inside this card's content scope.
            GarrerelCard(Modifier.fillMaxWidth()) { CheckoutAddressContent(
                addresses = addresses,
                showAddressForm = showAddressForm,
                onToggleAddressForm = onToggleAddressForm,
                selectedAddressId = selectedAddressId,
                onSelectAddress = onSelectAddress,
                state = state,
                onSaveAddress = onSaveAddress,
            )(this) }
        }
        // Everything below, including the Place order button, is hidden until an address is
        // selected.
        if (selectedAddress != null) {
            // The map needs both pickup coordinates; the delivery coordinates come from the
            // address itself.
            if (pickupLatitude != null && pickupLongitude != null) {
                item {
                    PickupMap(
                        pickupLatitude = pickupLatitude,
                        pickupLongitude = pickupLongitude,
                        selectedAddress = selectedAddress,
                        pickupName = pickupName,
                    )
                }
            }
            item {
                InstructionsSection(
                    instructions = instructions,
                    onInstructionsChanged = onInstructionsChanged,
                    payment = payment,
                    onPaymentChanged = onPaymentChanged,
                )
            }
            item { CouponSection(coupon = coupon, onCouponChanged = onCouponChanged) }
            item { PlaceOrderSection(state = state, onPlaceOrder = onPlaceOrder) }
        }
    }
}

/**
 * The label sits on the left and the amount on the right. bold switches both texts to Black weight
 * and the amount to the brand orange.
 */
@Composable
private fun PriceRow(label: String, amount: Long, bold: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(text = label, fontWeight = if (bold) FontWeight.Black else FontWeight.Normal)
        Text(
            text = money(amount),
            color = if (bold) GarrerelOrange else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (bold) FontWeight.Black else FontWeight.SemiBold,
        )
    }
}

/**
 * The coordinates start as null even when initial values are given. The user must use the device
 * location or confirm a pin before saving; initialLatitude and initialLongitude only set where the
 * pin picker opens.
 */
@Composable
fun AddressLocationForm(
    initialLatitude: Double?,
    initialLongitude: Double?,
    onSave: (String, String, String, Double, Double) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The label is prefilled with Home, and saving only requires it to be non-blank.
    var label by remember { mutableStateOf("Home") }
    var address by remember { mutableStateOf("") }
    var instructions by remember { mutableStateOf("") }
    var latitude by remember { mutableStateOf<Double?>(null) }
    var longitude by remember { mutableStateOf<Double?>(null) }
    // While true, the current-location button is disabled and shows a spinner instead of its icon.
    var locating by remember { mutableStateOf(false) }
    // Null means nothing has happened yet, so the status row shows its placeholder text.
    var locationMessage by remember { mutableStateOf<String?>(null) }
    var showPinPicker by remember { mutableStateOf(false) }

    // The lookup runs in the composition's coroutine scope, so leaving the form cancels it. A null
    // result keeps any earlier coordinates and only reports the failure; a found location
    // overwrites them.
    fun readCurrentLocation() {
        locating = true
        locationMessage = "Getting your current location…"
        coroutineScope.launch {
            val location = LocationHelper.current(context)
            locating = false
            if (location == null) {
                locationMessage = "Location was not found. Turn on phone location and try again, or pin it on the map."
            } else {
                latitude = location.latitude
                longitude = location.longitude
                locationMessage = "Current location selected. You can review the pin before saving."
            }
        }
    }

    // A grant of either fine or coarse permission counts, so a user who allows only approximate
    // location still reaches readCurrentLocation.
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (granted) {
            readCurrentLocation()
        } else {
            locationMessage = "Location permission is off. You can still pin your delivery point on the map."
        }
    }

    // Permission is checked first, so a user who already granted it sees no system dialog.
    // Otherwise fine and coarse are requested together, and the launcher callback continues the
    // flow.
    fun useCurrentLocation() {
        if (LocationHelper.hasPermission(context)) readCurrentLocation() else {
            locationPermission.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = label,
            onValueChange = { label = it },
            label = { Text("Label") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            label = { Text("Written delivery address") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = instructions,
            onValueChange = { instructions = it },
            label = { Text("Rider instructions (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        Text("Choose the exact delivery point", fontWeight = FontWeight.Black)
        // Disabled while locating, so repeated taps cannot start overlapping lookups.
        Button(onClick = ::useCurrentLocation, modifier = Modifier.fillMaxWidth(), enabled = !locating) {
            if (locating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(Icons.Default.MyLocation, contentDescription = null)
            }
            Text("Use my current location", modifier = Modifier.padding(start = 7.dp), fontWeight = FontWeight.Bold)
        }
        // The pin picker opens whether or not a location has been found, starting at the best
        // known point.
        OutlinedButton(onClick = { showPinPicker = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Map, contentDescription = null)
            Text(
                "Pin on map",
                modifier = Modifier.padding(start = 7.dp),
                fontWeight = FontWeight.Bold,
            )
        }
        // The green tint appears only when both coordinates are set, which shows that the point
        // needed for saving has been chosen.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (latitude != null && longitude != null) Color(0xFFEAF5EF) else Color(0xFFF3F4F6),
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = null,
                    tint = if (latitude != null && longitude != null) GarrerelGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    locationMessage ?: "No delivery point selected yet.",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Review reopens the same pin picker, starting at the chosen point.
                if (latitude != null && longitude != null) {
                    TextButton(onClick = { showPinPicker = true }) { Text("Review") }
                }
            }
        }
        // Saving needs a non-blank label, at least five characters of written address and a chosen
        // point. Example: label Home, address "Blk 5" (5 characters) and a pinned point enables
        // the button; "Blk" alone does not. The length counts every character, spaces included.
        val canSave = label.isNotBlank() && address.length >= 5 && latitude != null && longitude != null
        // The nested lets unwrap the nullable state. When canSave is true both values are
        // non-null, so onSave receives the point the form shows.
        Button(
            onClick = { latitude?.let { lat -> longitude?.let { lng -> onSave(label, address, instructions, lat, lng) } } },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSave,
        ) { Text("Save delivery location") }
    }
    // The starting point is, in order: the point already chosen in this form, then the caller's
    // initial coordinates, then the default constants. Confirming stores the point and closes the
    // dialog; dismissing keeps the previous point.
    if (showPinPicker) {
        LocationPinPickerDialog(
            initialLatitude = latitude ?: initialLatitude ?: DefaultMapLatitude,
            initialLongitude = longitude ?: initialLongitude ?: DefaultMapLongitude,
            onDismiss = { showPinPicker = false },
            onConfirm = { selectedLatitude, selectedLongitude ->
                latitude = selectedLatitude
                longitude = selectedLongitude
                locationMessage = "Pinned location selected. Confirm the written address, then save."
                showPinPicker = false
            },
        )
    }
}

/**
 * CustomerCartScreen branches on this with an exhaustive when, so a new value needs a new branch
 * there.
 */
private enum class CartStage { ITEMS, CHECKOUT }

/**
 * Wraps CartLineContent in a white rounded card. CartLineContent takes onQuantity before onRemove,
 * the reverse of this function's parameter order.
 */
@Composable
private fun CartLineItem(line: CartLine, onRemove: (String) -> Unit, onQuantity: (String, Int) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        CartLineContent(line, onQuantity, onRemove)
    }
}

/**
 * Calls onAddMore directly; leaving the cart is handled by the caller.
 */
@Composable
private fun CartAddMoreRow(onAddMore: () -> Unit) {
    OutlinedButton(onClick = onAddMore, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.Add, contentDescription = null)
        Text("Add more items", Modifier.padding(start = 7.dp), fontWeight = FontWeight.Bold)
    }
}

/**
 * Continue stays enabled when signed out; the onContinue from CustomerCartScreen turns that tap
 * into a sign-in request. The subtotal here is the cart total, not the quote.
 */
@Composable
private fun CartFooter(state: CustomerUiState, onContinue: () -> Unit, onSignIn: () -> Unit) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        PriceRow("Subtotal", state.cartTotalCentavos, bold = true)
        if (!state.signedIn) {
            Text("Sign in to choose a delivery address and place your order.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = onSignIn) { Text("Sign in") }
        }
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("Continue to checkout", fontWeight = FontWeight.Black) }
    }
}

/**
 * The back arrow calls the same onBack that sets the stage to ITEMS, matching the system back
 * handler.
 */
@Composable
private fun CheckoutHeader(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to cart") }
        Text("Checkout", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
    }
}

/**
 * Shows the workspace customer's name and phone as given.
 */
@Composable
private fun CustomerSummary(customer: CustomerDto) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        Text(customer.name, fontWeight = FontWeight.Black)
        Text(customer.phone, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The pickup label is the merchant or location name chosen in CheckoutStage. The delivery label is
 * the address label, not the written address.
 */
@Composable
private fun PickupMap(pickupLatitude: Double, pickupLongitude: Double, selectedAddress: CustomerAddressDto, pickupName: String) {
    RouteMapPreview(
        pickupLatitude = pickupLatitude,
        pickupLongitude = pickupLongitude,
        deliveryLatitude = selectedAddress.latitude,
        deliveryLongitude = selectedAddress.longitude,
        pickupLabel = pickupName,
        deliveryLabel = selectedAddress.label,
    )
}

/**
 * These instructions belong to the order and are separate from the rider instructions saved with
 * an address. The chip keys cash, gcash and card are what onPaymentChanged stores and what
 * onCheckout later receives.
 */
@Composable
private fun InstructionsSection(instructions: String, onInstructionsChanged: (String) -> Unit, payment: String, onPaymentChanged: (String) -> Unit) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        OutlinedTextField(instructions, onInstructionsChanged, label = { Text("Rider instructions (optional)") }, modifier = Modifier.fillMaxWidth())
        Text("Payment", fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("cash" to "Cash", "gcash" to "GCash", "card" to "Card").forEach { (method, label) ->
                FilterChip(selected = payment == method, onClick = { onPaymentChanged(method) }, label = { Text(label) })
            }
        }
    }
}

/**
 * No formatting happens here; CustomerCartScreen's onCouponChanged does the upper-casing.
 */
@Composable
private fun CouponSection(coupon: String, onCouponChanged: (String) -> Unit) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        OutlinedTextField(coupon, onCouponChanged, label = { Text("Coupon code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * When state.quote is null a placeholder shows; otherwise every row comes from the quote. The
 * distance uses one decimal with Locale.US, so the separator is always a dot: 3.46 km reads 3.5
 * km.
 */
@Composable
private fun PlaceOrderSection(state: CustomerUiState, onPlaceOrder: () -> Unit) {
    GarrerelCard(Modifier.fillMaxWidth()) {
        val quote = state.quote
        if (quote == null) {
            Text("Calculating your total…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            PriceRow("Items", quote.itemsTotalCentavos)
            PriceRow("Delivery fee (${"%.1f".format(Locale.US, quote.distanceKm)} km)", quote.deliveryFeeCentavos)
            // The discount row appears only when the discount is positive, and it is negated for
            // display: 2000 is passed to money as -2000.
            if (quote.discountCentavos > 0) PriceRow("Discount", -quote.discountCentavos)
            PriceRow("Total", quote.customerTotalCentavos, bold = true)
        }
        // Enabled whenever state.busy is false; whether a quote is present does not affect it.
        Button(onClick = onPlaceOrder, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
            Text("Place order", fontWeight = FontWeight.Black)
        }
    }
}
