/*
 * Hosts the customer app's single Compose screen and switches between a location chooser and the
 * main shell depending on whether a location is selected. Extras from notification intents are
 * read at creation and on each new intent and held in Compose state. Effects act on them once the
 * view model's state allows, then remove them from the intent. Location detection goes through a
 * permission request whose result comes back through a one-shot callback field, then a coroutine
 * reads the current position and hands it to the view model. An update host wraps the content and
 * is told whether an order is open and whether the session is ready.
 */
package app.garrerel.customer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.garrerel.customer.data.AddressRequest
import app.garrerel.customer.location.LocationHelper
import app.garrerel.customer.notifications.CustomerOrderAlertNotifier
import app.garrerel.customer.ui.CustomerTab
import app.garrerel.customer.ui.CustomerViewModel
import app.garrerel.customer.ui.LocationChooserScreen
import app.garrerel.customer.ui.screens.CustomerShell
import app.garrerel.customer.ui.theme.GarrerelTheme
import app.garrerel.customer.updates.AppUpdateHost
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state so the effects keyed on these values run again when a new intent
     * replaces them.
     */
    private var pendingOrderId by mutableStateOf<String?>(null)
    private var pendingNotificationAction by mutableStateOf<String?>(null)

    /**
     * Holds the continuation of the latest location request; the launcher's result handler runs it
     * once and clears it. A second request made before the first result arrives replaces it, so
     * only the newer callback sees the result.
     */
    private var permissionResult: ((Boolean) -> Unit)? = null
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            permissionResult?.invoke(granted)
            permissionResult = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees any pending order and
        // action.
        receiveNotificationIntent(intent)
        enableEdgeToEdge()
        setContent {
            GarrerelTheme {
                val customerViewModel: CustomerViewModel = viewModel()
                val state by customerViewModel.state.collectAsStateWithLifecycle()
                val scope = rememberCoroutineScope()
                var permissionDenied by remember { mutableStateOf(false) }
                var attemptedAutomaticDetection by remember { mutableStateOf(false) }
                // The result is ignored, so a refusal only leaves notifications off.
                val notificationPermission = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { }

                LaunchedEffect(Unit) {
                    // Runs once per composition of this activity. Below API 33 there is no runtime
                    // notification permission to ask for, so nothing is launched.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                // Reruns whenever the selected location id changes or clears. The remembered flag
                // limits automatic detection to one try per composition, so if the location is
                // cleared later, detection is left to the chooser's detect action.
                LaunchedEffect(state.selectedLocation?.id) {
                    if (state.selectedLocation == null && !attemptedAutomaticDetection) {
                        attemptedAutomaticDetection = true
                        detectNearest(customerViewModel, { permissionDenied = it }, scope)
                    }
                }

                // A notification's order waits here until the user is signed in. It is cleared,
                // also from the intent that a recreated activity reads again, before opening so it
                // is opened only once.
                LaunchedEffect(state.signedIn, pendingOrderId) {
                    // With nothing pending the effect ends at once; it runs again when the sign-in
                    // state or the pending id changes.
                    val orderId = pendingOrderId ?: return@LaunchedEffect
                    if (state.signedIn) {
                        pendingOrderId = null
                        intent.removeExtra("order_id")
                        customerViewModel.openOrder(orderId)
                    }
                }

                LaunchedEffect(state.selectedLocation?.id, state.signedIn, pendingNotificationAction) {
                    // The pending action stays untouched until a location is chosen, and then this
                    // effect runs again because the location id is one of its keys.
                    if (state.selectedLocation == null) return@LaunchedEffect
                    // Matching ignores case, so "OPEN_ORDERS" also selects the orders tab. Unknown
                    // or null actions do nothing but are still cleared below.
                    when (pendingNotificationAction?.lowercase()) {
                        "open_app" -> customerViewModel.chooseTab(CustomerTab.HOME)
                        "open_orders" -> customerViewModel.chooseTab(CustomerTab.ORDERS)
                        "open_promotions" -> if (state.signedIn) {
                            customerViewModel.openNotifications()
                        } else {
                            customerViewModel.chooseTab(CustomerTab.HOME)
                        }
                        "open_home" -> customerViewModel.chooseTab(CustomerTab.HOME)
                    }
                    // Clearing both the state and the extra stops a recreated activity that reads
                    // its intent again from repeating the navigation.
                    pendingNotificationAction = null
                    intent.removeExtra("notification_action")
                }

                // True while any known order is still open
                val orderStillOpen = (state.workspace?.summary?.activeOrders ?: 0) > 0 ||
                    state.orders.any { it.status !in setOf("delivered", "completed", "cancelled") } ||
                    state.selectedOrder?.status?.let { it !in setOf("delivered", "completed", "cancelled") } ?: false
                // The session counts as ready only when startup has finished, the user is signed
                // in and the workspace is loaded. An order with a status such as "preparing" in
                // the list makes activeActivity true even when the summary count is 0.
                AppUpdateHost(
                    activeActivity = orderStillOpen,
                    sessionReady = !state.starting && state.signedIn && state.workspace != null,
                    busy = state.busy,
                ) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        Box(
                            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The chooser appears whenever no location is selected, including
                            // after changeLocation clears it. In the shell, blank instructions are
                            // sent as null, and a saved address is marked default when the
                            // workspace is missing or has no addresses.
                            if (state.selectedLocation == null) LocationChooserScreen(
                                state = state,
                                permissionDenied = permissionDenied,
                                onDetect = { detectNearest(customerViewModel, { permissionDenied = it }, scope) },
                                onSelectLocation = customerViewModel::selectLocation,
                                onRetry = customerViewModel::loadLocations,
                                onOpenPrivacy = { openWeb("https://storefront.example/privacy") },
                                onOpenDeletion = { openWeb("https://storefront.example/account-deletion") },
                            ) else CustomerShell(
                                state = state,
                                viewModel = customerViewModel,
                                onSaveAddress = { label, address, instructions, latitude, longitude ->
                                    customerViewModel.saveAddress(
                                        AddressRequest(
                                            label = label,
                                            address = address,
                                            lat = latitude,
                                            lng = longitude,
                                            instructions = instructions.ifBlank { null },
                                            isDefault = state.workspace?.addresses.isNullOrEmpty(),
                                        ),
                                    )
                                },
                                onOpenPrivacy = { openWeb("https://storefront.example/privacy") },
                                onOpenAccountDeletion = { openWeb("https://storefront.example/account-deletion") },
                                onChangeLocation = { customerViewModel.changeLocation() },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the later removeExtra calls in the effects act on this new intent rather
        // than the one that launched the activity.
        setIntent(intent)
        receiveNotificationIntent(intent)
    }

    private fun receiveNotificationIntent(intent: Intent) {
        // Both fields are overwritten, so a new intent without these extras also drops any order
        // or action still pending.
        pendingOrderId = intent.getStringExtra("order_id")
        pendingNotificationAction = intent.getStringExtra("notification_action")
        // getStringExtra gives null when the extra is missing, and that null is passed on as it
        // is.
        CustomerOrderAlertNotifier(this).markHandled(
            intent.getStringExtra("notification_id"),
        )
    }

    fun openWeb(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun detectNearest(
        customerViewModel: CustomerViewModel,
        setPermissionDenied: (Boolean) -> Unit,
        scope: CoroutineScope,
    ) {
        // A null location, whether from refused permission or a failed read, ends in
        // gpsUnavailable; otherwise the coordinates go to the view model.
        withCurrentLocation(setPermissionDenied, scope) { location ->
            if (location == null) customerViewModel.gpsUnavailable()
            else customerViewModel.detectNearest(location.latitude, location.longitude)
        }
    }

    private fun withCurrentLocation(
        setPermissionDenied: (Boolean) -> Unit,
        scope: CoroutineScope,
        onLocation: (Location?) -> Unit,
    ) {
        // With permission already held, the denied flag is reset and the read starts at once
        // without a dialog.
        if (LocationHelper.hasPermission(this)) {
            setPermissionDenied(false)
            detect(scope, onLocation)
        } else {
            // Stored before the launch so the launcher's result handler finds it. A refusal still
            // reports a null location, so the caller always gets a callback.
            permissionResult = { granted ->
                setPermissionDenied(!granted)
                if (granted) detect(scope, onLocation) else onLocation(null)
            }
            locationPermission.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        }
    }

    /**
     * Runs in the composition's coroutine scope; if that scope is cancelled before the read
     * finishes, onLocation is not called.
     */
    private fun detect(
        scope: CoroutineScope,
        onLocation: (Location?) -> Unit,
    ) = scope.launch { onLocation(LocationHelper.current(this@MainActivity)) }
}
