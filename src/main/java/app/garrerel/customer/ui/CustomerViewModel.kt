/*
 * Drives the customer app from one immutable CustomerUiState held in a MutableStateFlow: every
 * action copies that state, and the UI reads only the exposed StateFlow. Most server actions go
 * through operate, which sets busy, runs the repository call and sends any exception to handle.
 * The background loaders set their own loading flags but report failures through the same handle,
 * so a 401 anywhere drops the session and opens the login screen. The saved location, sign-in
 * state and cart come from the repository at start. While signed in, a 15-second poller turns
 * newly seen alerts into notifications.
 */
package app.garrerel.customer.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.garrerel.customer.GarrerelCustomerApplication
import app.garrerel.customer.data.AddressRequest
import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.data.GeocodeResultDto
import app.garrerel.customer.data.MenuItemDto
import app.garrerel.customer.data.MerchantDetailDto
import app.garrerel.customer.data.OperatorLocation
import app.garrerel.customer.data.WorkspaceResponse
import app.garrerel.customer.notifications.CustomerOrderAlert
import app.garrerel.customer.notifications.CustomerOrderAlertNotifier
import app.garrerel.customer.notifications.CustomerPushTokenSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Extends AndroidViewModel so getApplication can be handed to the push-token sync, and the
 * notifier can be built from the Application.
 */
class CustomerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the app's Application class is GarrerelCustomerApplication.
     */
    private val repository = (application as GarrerelCustomerApplication).repository
    /**
     * Posts a system notification for each new newest alert that startAlertPolling detects.
     */
    private val notifier = CustomerOrderAlertNotifier(application)
    /**
     * Seeded synchronously from persisted repository values, so the first state already knows the
     * saved location, sign-in and cart; init then clears starting.
     */
    private val _state = MutableStateFlow(
        CustomerUiState(
            selectedLocation = repository.selectedLocation(),
            signedIn = repository.isSignedIn,
            cart = repository.cart(),
        ),
    )
    /**
     * Read-only view for the UI; every write goes through _state inside this class.
     */
    val state: StateFlow<CustomerUiState> = _state.asStateFlow()

    /**
     * The single polling coroutine; startAlertPolling will not launch a second one while this is
     * active.
     */
    private var alertJob: Job? = null
    /**
     * False until the first poll after sign-in or a location change has recorded a baseline, so
     * alerts that already existed are not notified.
     */
    private var alertsInitialized = false
    /**
     * Id of the newest alert already seen; a different newest id on a later poll triggers exactly
     * one notification.
     */
    private var lastAlertId: String? = null

    /**
     * With no saved location, the location list loads. With a saved location, the storefront
     * loads, and if a session for that same tenant survives, the workspace and alert polling start
     * too.
     */
    init {
        val selected = _state.value.selectedLocation
        if (selected == null) {
            _state.update { it.copy(starting = false, isLoadingLocations = true) }
            loadLocations()
        } else {
            // A session that belongs to another tenant is dropped.
            if (repository.isSignedIn && repository.signedInTenantId() != selected.id) {
                repository.clearSession()
                _state.update { it.copy(signedIn = false) }
            }
            _state.update { it.copy(starting = false) }
            loadStorefront()
            // Read again after the possible clear above, so a dropped session skips the account
            // loads.
            if (_state.value.signedIn) {
                loadWorkspace()
                startAlertPolling()
            }
        }
    }

    /**
     * Failures go through handle, which also resets isLoadingLocations.
     */
    fun loadLocations(): Job = viewModelScope.launch {
        _state.update { it.copy(isLoadingLocations = true, error = null) }
        runCatching { repository.locations() }
            .onSuccess { locations -> _state.update { it.copy(locations = locations, isLoadingLocations = false) } }
            .onFailure { handle(it) }
    }

    /**
     * Asks the server for the operator location nearest the coordinates. A hit selects it at once;
     * no hit shows the returned list and message so the user can pick by hand.
     */
    fun detectNearest(latitude: Double, longitude: Double): Job = viewModelScope.launch {
        _state.update { it.copy(isDetecting = true, message = null, error = null) }
        runCatching { repository.nearest(latitude, longitude) }
            .onSuccess { response ->
                val nearest = response.nearest
                if (nearest != null) {
                    selectLocation(nearest)
                    // Must run after selectLocation: that method rebuilds the whole state from
                    // defaults, which would otherwise erase these coordinates.
                    rememberCurrentLocation(latitude, longitude)
                } else {
                    _state.update { it.copy(isLoadingLocations = false, isDetecting = false, locations = response.locations, message = response.message) }
                }
            }
            .onFailure { handle(it) }
    }

    /**
     * Fallback when the device gives no fix; keeps any loaded location list and only explains the
     * choice.
     */
    fun gpsUnavailable() = _state.update { it.copy(isLoadingLocations = false, isDetecting = false, message = "We could not get a GPS position. Choose a Garrerel location below or try again outdoors.") }

    fun rememberCurrentLocation(latitude: Double, longitude: Double) = _state.update { it.copy(currentLatitude = latitude, currentLongitude = longitude) }

    /**
     * Switching to a tenant other than the signed-in one clears the session and the cart before
     * the location is saved. The alert baseline is also reset, so the next poll only records it
     * again.
     */
    fun selectLocation(location: OperatorLocation) {
        alertsInitialized = false
        lastAlertId = null
        val previousTenantId = repository.signedInTenantId()
        // Example: signed in at tenant A, choosing A again keeps everything, while choosing B
        // clears the session and cart; when signed out the id is null and nothing is cleared.
        val changedTenant = previousTenantId != null && previousTenantId != location.id
        if (changedTenant) {
            repository.clearSession()
            repository.clearCart()
        }
        repository.saveLocation(location)
        // A fresh CustomerUiState rather than a copy, so screen, search, storefront, errors and
        // every other unlisted field fall back to their defaults.
        _state.value = CustomerUiState(
            starting = false,
            selectedLocation = location,
            signedIn = repository.isSignedIn,
            cart = repository.cart(),
            message = location.locationLabel + " selected.",
        )
        loadStorefront()
        if (_state.value.signedIn) {
            loadWorkspace()
            startAlertPolling()
        }
    }

    /**
     * Stops polling, forgets the saved location and returns to the location picker. The session
     * and cart stay until selectLocation sees a different tenant.
     */
    fun changeLocation(): Job = viewModelScope.launch {
        alertJob?.cancel()
        alertsInitialized = false
        lastAlertId = null
        repository.clearSelectedLocation()
        _state.update {
            it.copy(
                starting = false,
                selectedLocation = null,
                locations = emptyList(),
                isLoadingLocations = true,
                isDetecting = false,
                screen = CustomerScreen.HOME,
                tab = CustomerTab.HOME,
                message = null,
                error = null,
            )
        }
        loadLocations()
    }

    /**
     * The default argument reuses the current search, so a plain reload repeats the last query.
     * Does nothing without a selected location; handle clears the shared loading flag on failure.
     */
    fun loadStorefront(search: String = _state.value.search): Job = viewModelScope.launch {
        val location = _state.value.selectedLocation ?: return@launch
        _state.update { it.copy(search = search, loading = true, error = null) }
        runCatching { repository.storefront(location.id, search) }
            .onSuccess { storefront -> _state.update { it.copy(storefront = storefront, loading = false) } }
            .onFailure { handle(it) }
    }

    /**
     * The error thrown when no location is chosen is caught by operate and shown through handle,
     * like a failed server call.
     */
    fun openMerchant(id: String): Job = operate {
        val location = _state.value.selectedLocation ?: error("Choose a Garrerel location first.")
        val merchant = repository.merchant(location.id, id)
        updateState {
            copy(
                screen = CustomerScreen.MERCHANT,
                selectedMerchant = merchant,
            )
        }
    }

    /**
     * Maps the current screen to its parent. MERCHANT returns to the tab it came from; ORDER and
     * NOTIFICATIONS return to the screen stored when they opened; any unlisted screen goes HOME.
     */
    fun navigateBack() {
        updateState {
            when (screen) {
                CustomerScreen.MERCHANT -> {
                    val destination = when (tab) {
                        CustomerTab.STORES -> CustomerScreen.STORES
                        CustomerTab.CART -> CustomerScreen.CART
                        else -> CustomerScreen.HOME
                    }
                    copy(
                        screen = destination,
                        selectedMerchant = selectedMerchant.takeIf { destination == CustomerScreen.CART },
                    )
                }
                CustomerScreen.ERRAND -> copy(screen = CustomerScreen.HOME, errandPickupResults = emptyList(), errandPickup = null, errandQuote = null)
                CustomerScreen.SUPPORT -> copy(screen = CustomerScreen.ACCOUNT, tab = CustomerTab.ACCOUNT)
                // Going back to NOTIFICATIONS keeps the current tab; otherwise the ORDERS tab is
                // selected to match the ORDERS screen.
                CustomerScreen.ORDER -> copy(
                    screen = orderReturnScreen,
                    tab = if (orderReturnScreen == CustomerScreen.NOTIFICATIONS) tab else CustomerTab.ORDERS,
                    selectedOrder = null,
                )
                CustomerScreen.NOTIFICATIONS -> copy(screen = notificationReturnScreen)
                CustomerScreen.MENU_PROFILE,
                CustomerScreen.MENU_ADDRESSES,
                CustomerScreen.MENU_SECURITY,
                CustomerScreen.MENU_COUPONS,
                -> copy(screen = CustomerScreen.ACCOUNT, tab = CustomerTab.ACCOUNT)
                // Leaving the auth screen returns to the tab that asked for sign-in, for example
                // ORDERS after chooseTab redirected there.
                CustomerScreen.AUTH -> copy(screen = screenForTab(returnAfterAuth), tab = returnAfterAuth)
                else -> copy(screen = CustomerScreen.HOME, tab = CustomerTab.HOME)
            }
        }
    }

    /**
     * ORDERS and ACCOUNT need a session: a signed-out user lands on login with the tab stored in
     * returnAfterAuth, which login opens after success. Other choices switch screen first and then
     * refresh that tab's data.
     */
    fun chooseTab(tab: CustomerTab) {
        if ((tab == CustomerTab.ORDERS || tab == CustomerTab.ACCOUNT) && !_state.value.signedIn) {
            updateState { copy(screen = CustomerScreen.AUTH, authMode = CustomerAuthMode.LOGIN, returnAfterAuth = tab, message = null) }
            return
        }
        updateState { copy(screen = screenForTab(tab), tab = tab, message = null) }
        when (tab) {
            CustomerTab.HOME -> loadStorefront()
            CustomerTab.ORDERS -> loadOrders()
            CustomerTab.STORES -> loadStorefront()
            CustomerTab.CART -> {
                // Re-reads the persisted cart and drops any merchant left from browsing, so
                // loadCartMerchant can fill in the cart's own merchant.
                updateState { copy(cart = repository.cart(), selectedMerchant = null) }
                loadCartMerchant()
            }
            CustomerTab.ACCOUNT -> loadWorkspace()
        }
    }

    /**
     * The search is stored before loading, so the stores screen already shows the query being
     * fetched.
     */
    fun openStores(search: String = "") {
        updateState { copy(screen = CustomerScreen.STORES, tab = CustomerTab.STORES, search = search) }
        loadStorefront(search)
    }

    /**
     * returnTo is what login later reads to choose the screen after a successful sign-in.
     */
    fun showLogin(returnTo: CustomerTab = CustomerTab.HOME) {
        updateState {
            copy(
                screen = CustomerScreen.AUTH,
                authMode = CustomerAuthMode.LOGIN,
                returnAfterAuth = returnTo,
                message = null,
            )
        }
    }

    /**
     * Leaves returnAfterAuth unchanged; register always lands on HOME after success.
     */
    fun showRegistration() {
        updateState {
            copy(
                screen = CustomerScreen.AUTH,
                authMode = CustomerAuthMode.REGISTER,
                message = null,
            )
        }
    }

    /**
     * Needs a session and a storefront whose tenant enables errands. A missing storefront counts
     * as disabled because of the != true check.
     */
    fun openErrand() {
        if (!_state.value.signedIn) {
            showLogin(CustomerTab.HOME)
            return
        }
        if (_state.value.storefront?.tenant?.errandEnabled != true) {
            updateState { copy(message = "Garrerel errands are unavailable at this location right now.") }
            return
        }
        // The workspace, which holds the saved addresses, is fetched in the background; the errand
        // screen opens without waiting for it.
        if (_state.value.workspace == null) loadWorkspace()
        updateState { copy(screen = CustomerScreen.ERRAND, errandPickupResults = emptyList(), errandPickup = null, errandQuote = null, message = null) }
    }

    /**
     * Loads the customer's support cases and orders, then opens the support screen.
     */
    fun openSupport(): Job = operate {
        // error throws IllegalStateException, which operate reports; nothing is loaded.
        if (!_state.value.signedIn) error("Sign in to contact support.")
        val cases = repository.supportCases()
        // Orders are loaded alongside the cases because createSupportCase needs an order id.
        val orders = repository.orders().data
        updateState {
            copy(
                screen = CustomerScreen.SUPPORT,
                tab = CustomerTab.ACCOUNT,
                orders = orders,
                supportCases = cases,
            )
        }
    }

    /**
     * Only the four account sub-pages are accepted; any other screen is ignored without feedback.
     */
    fun openAccountPage(screen: CustomerScreen) {
        if (screen !in setOf(
                CustomerScreen.MENU_PROFILE,
                CustomerScreen.MENU_ADDRESSES,
                CustomerScreen.MENU_SECURITY,
                CustomerScreen.MENU_COUPONS,
            )
        ) return
        updateState { copy(screen = screen, tab = CustomerTab.ACCOUNT, message = null) }
    }

    // Atomically replaces the UI state with the result of the transform.
    private inline fun updateState(transform: CustomerUiState.() -> CustomerUiState) {
        _state.update { it.transform() }
    }

    /**
     * Stores where it was opened from so navigateBack can return there, then fetches the alerts
     * and marks them all read.
     */
    fun openNotifications() {
        if (!_state.value.signedIn) {
            showLogin(CustomerTab.HOME)
            return
        }
        // Keep the earlier return target when the notifications screen is already open.
        val origin = _state.value.screen.takeUnless { it == CustomerScreen.NOTIFICATIONS }
            ?: _state.value.notificationReturnScreen
        // loading is reset here; the fetch below reports its progress through busy, which operate
        // sets.
        _state.update { it.copy(notificationReturnScreen = origin, screen = CustomerScreen.NOTIFICATIONS, loading = false, error = null, message = null) }
        operate {
            val response = repository.alerts()
            _state.update { it.copy(alerts = response.alerts, alertCount = response.unreadCount) }
            // Marking alerts as read is best effort; the unread count is only cleared on success.
            if (response.unreadCount > 0) runCatching { repository.readAllAlerts() }.onSuccess {
                _state.update { it.copy(alertCount = 0) }
            }
        }
    }

    /**
     * Same fetch and mark-read as openNotifications, without changing the screen or the return
     * target.
     */
    fun refreshNotifications() = operate {
        val response = repository.alerts()
        _state.update { it.copy(alerts = response.alerts, alertCount = response.unreadCount) }
        if (response.unreadCount > 0) runCatching { repository.readAllAlerts() }.onSuccess {
            _state.update { it.copy(alertCount = 0) }
        }
    }

    /**
     * The returned case goes first and any older copy with the same id is removed; for example,
     * cases [B, A] with A returned become [A, B].
     */
    fun createSupportCase(orderId: String, category: String, resolution: String, description: String) = operate {
        val response = repository.createSupportCase(orderId, category, resolution, description)
        _state.update { current -> current.copy(supportCases = listOf(response.supportCase) + current.supportCases.filterNot { it.id == response.supportCase.id }, message = response.message) }
    }

    fun replySupportCase(caseId: String, message: String) = operate {
        val response = repository.replySupportCase(caseId, message)
        // Replaces the matching case in place and keeps the order; an unknown id leaves the list
        // unchanged and only the message is set.
        _state.update { current -> current.copy(supportCases = current.supportCases.map { if (it.id == response.supportCase.id) response.supportCase else it }, message = response.message) }
    }

    /**
     * A new search discards the earlier pickup and quote, since the quote was computed for the old
     * pickup. A count of 1 reads "suggestion"; 0 or 3 read "suggestions".
     */
    fun searchErrandPickup(query: String) = operate {
        val results = repository.geocode(query)
        _state.update {
            it.copy(
                errandPickupResults = results,
                errandPickup = null,
                errandQuote = null,
                message = results.size.let { count -> "$count pickup place suggestion${if (count == 1) "" else "s"}." },
            )
        }
    }

    /**
     * Choosing a place empties the suggestions and invalidates any earlier quote.
     */
    fun selectErrandPickup(place: GeocodeResultDto) {
        _state.update {
            it.copy(
                errandPickup = place,
                errandPickupResults = emptyList(),
                errandQuote = null,
                message = "Pickup place selected.",
            )
        }
    }

    fun clearErrandPickup() {
        _state.update { it.copy(errandPickup = null, errandPickupResults = emptyList(), errandQuote = null) }
    }

    fun clearErrandQuote() {
        _state.update { it.copy(errandQuote = null) }
    }

    /**
     * Needs a selected pickup. The stored quote is what checkoutErrand later requires before
     * submitting.
     */
    fun quoteErrand(delivery: CustomerAddressDto, budget: Double) = operate {
        val pickup = _state.value.errandPickup ?: throw IllegalStateException("Search and select the pickup place first.")
        val response = repository.quoteErrand(pickup, delivery, budget)
        _state.update { it.copy(errandQuote = response.quote, message = "Estimated maximum total updated.") }
    }

    /**
     * Refuses to submit until a pickup is chosen and a quote exists. It then places the errand
     * order, opens it with ORDERS as the back target, and refreshes the workspace and orders.
     */
    fun checkoutErrand(
        delivery: CustomerAddressDto,
        itemsRequested: String,
        budget: Double,
        instructions: String,
        paymentMethod: String
    ) = operate {
        val pickup = _state.value.errandPickup
            ?: error("Search and select the pickup place first.")
        // require throws IllegalArgumentException; operate catches and reports it like any other
        // error.
        require(_state.value.errandQuote != null) { "Calculate and review the estimate first." }
        val response = repository.checkoutErrand(
            pickup = pickup,
            delivery = delivery,
            itemsRequested = itemsRequested,
            budget = budget,
            instructions = instructions.ifBlank { null },
            paymentMethod = paymentMethod
        )
        _state.update {
            it.copy(
                screen = CustomerScreen.ORDER,
                tab = CustomerTab.ORDERS,
                errandPickupResults = emptyList(),
                errandPickup = null,
                errandQuote = null,
                selectedOrder = response.order,
                orderReturnScreen = CustomerScreen.ORDERS,
                message = response.message
            )
        }
        // Runs after the screen change; its failures are swallowed, so the placed order stays on
        // screen.
        refreshSignedInData()
    }

    /**
     * Signs in against the selected location's tenant and opens the tab saved in returnAfterAuth.
     * It then refreshes account data, starts polling and registers the push token, in that order.
     */
    fun login(identifier: String, password: String) = operate {
        val tenant = _state.value.selectedLocation
            ?: error("Choose a Garrerel location first.")
        val response = repository.login(
            tenantId = tenant.id,
            identifier = identifier,
            password = password,
            deviceName = deviceName()
        )
        // Set by showLogin or chooseTab before the auth screen opened.
        val destination = _state.value.returnAfterAuth
        _state.update {
            it.copy(
                signedIn = true,
                screen = screenForTab(destination),
                tab = destination,
                message = "Welcome back, ${response.customer.name}."
            )
        }
        refreshSignedInData()
        // Must follow the signedIn update, because startAlertPolling returns at once while signed
        // out.
        startAlertPolling()
        CustomerPushTokenSync.registerCurrent(getApplication())
    }

    /**
     * Creates an account for the selected tenant and signs in at once. Unlike login, it always
     * lands on HOME; the welcome text uses the tenant name the server returns.
     */
    fun register(
        name: String,
        phone: String,
        email: String,
        password: String,
        confirmation: String
    ) = operate {
        val tenant = _state.value.selectedLocation
            ?: error("Choose a Garrerel location first.")
        val response = repository.register(
            tenantId = tenant.id,
            name = name,
            phone = phone,
            email = email,
            password = password,
            confirmation = confirmation,
            deviceName = deviceName()
        )
        _state.update {
            it.copy(
                signedIn = true,
                screen = CustomerScreen.HOME,
                tab = CustomerTab.HOME,
                message = "Welcome to ${response.tenant.name}, ${response.customer.name}."
            )
        }
        refreshSignedInData()
        startAlertPolling()
        CustomerPushTokenSync.registerCurrent(getApplication())
    }

    /**
     * Stops polling and resets its baseline before the server calls. If repository.logout throws,
     * the state update below is skipped and operate reports the error.
     */
    fun logout() = operate {
        alertJob?.cancel()
        alertsInitialized = false
        lastAlertId = null
        CustomerPushTokenSync.unregisterCurrent(getApplication())
        repository.logout()
        // Only account data is cleared. selectedLocation and cart are left as they were.
        _state.update {
            it.copy(
                signedIn = false,
                screen = CustomerScreen.HOME,
                tab = CustomerTab.HOME,
                workspace = null,
                orders = emptyList(),
                selectedOrder = null,
                alerts = emptyList(),
                alertCount = 0,
                message = "You are signed out."
            )
        }
    }

    fun addToCart(
        merchant: MerchantDetailDto,
        item: MenuItemDto,
        optionIds: Set<Int>,
        quantity: Int
    ) = operate {
        // The repository returns the whole updated cart, which replaces the state copy.
        val cart = repository.addToCart(merchant, item, optionIds, quantity)
        // Any cart change drops quote, since it priced the earlier cart. updateQuantity
        // and removeCartLine do the same.
        _state.update {
            it.copy(
                cart = cart,
                quote = null,
                message = "${item.name} added to your cart."
            )
        }
    }

    /**
     * Runs synchronously outside operate, so busy and message are left untouched; the repository
     * returns the cart after the change.
     */
    fun updateQuantity(signature: String, quantity: Int) {
        val cart = repository.updateCartQuantity(signature, quantity)
        _state.update { it.copy(cart = cart, quote = null) }
    }

    fun removeCartLine(signature: String) {
        val cart = repository.removeCartLine(signature)
        _state.update { it.copy(cart = cart, quote = null) }
    }

    fun clearCart() {
        // Clears the persisted cart as well as the one in state.
        repository.clearCart()
        _state.update { it.copy(cart = emptyList(), quote = null, message = "Cart cleared.") }
    }

    /**
     * Clears the old quote first, so a failed request leaves no price on screen. Only the address
     * coordinates and the coupon code are sent.
     */
    fun quote(address: CustomerAddressDto, couponCode: String) = operate {
        _state.update { it.copy(quote = null) }
        val quote = repository.quote(address.latitude, address.longitude, couponCode)
        _state.update { it.copy(quote = quote.quote) }
    }

    /**
     * check throws IllegalStateException when signed out. Instructions typed for this order take
     * priority; blank ones fall back to the address's saved instructions.
     */
    fun checkout(address: CustomerAddressDto, instructions: String, paymentMethod: String, couponCode: String) = operate {
        check(_state.value.signedIn) { "Sign in before checkout." }
        val response = repository.checkout(
            address.address,
            address.latitude,
            address.longitude,
            instructions.ifBlank { address.instructions },
            paymentMethod,
            couponCode
        )
        // On success the cart in state is emptied, the quote dropped and the new order shown on
        // the ORDERS tab.
        _state.update { it.copy(screen = CustomerScreen.ORDER, tab = CustomerTab.ORDERS, cart = emptyList(), selectedOrder = response.order, quote = null, message = response.message) }
        refreshSignedInData()
    }

    fun openOrder(id: String) = operate {
        // The order screen returns to wherever it was opened from.
        val returnScreen = if (_state.value.screen == CustomerScreen.NOTIFICATIONS) CustomerScreen.NOTIFICATIONS else CustomerScreen.ORDERS
        _state.update { it.copy(screen = CustomerScreen.ORDER, selectedOrder = repository.order(id), orderReturnScreen = returnScreen) }
    }

    fun cancelOrder(id: String, reason: String) = operate {
        // The cancelled order returned by the server replaces the open one; the orders list then
        // reloads in its own coroutine.
        _state.update { it.copy(selectedOrder = repository.cancel(id, reason), message = "Order cancelled.") }
        loadOrders()
    }

    fun rateOrder(id: String, rating: Int, review: String) = operate {
        // The rider rating result replaces the order in the list and the open order only where the
        // ids match.
        val order = repository.rate(id, rating, review)
        _state.update {
            it.copy(
                orders = it.orders.map { existing -> if (existing.id == id) order else existing },
                selectedOrder = if (it.selectedOrder?.id == id) order else it.selectedOrder,
                message = "Thank you. Your Rider rating was saved."
            )
        }
    }

    /**
     * After saving, refreshes the storefront and, if the open merchant is the one rated, that
     * merchant's detail. Each refresh writes only if the same location or merchant is still shown,
     * so a late reply is dropped.
     */
    fun rateMerchantOrder(
        id: String,
        rating: Int,
        review: String,
    ): Job = operate {
        val order = repository.rateMerchant(id, rating, review)
        _state.update {
            it.copy(
                selectedOrder = if (it.selectedOrder?.id == id) order else it.selectedOrder,
                orders =
                    it.orders.map { current ->
                        if (current.id == id) order else current
                    },
                message = "Thank you. Your merchant rating was saved.",
            )
        }
        // Snapshot taken after the rating update; both refreshes use its location, search and
        // merchant.
        val current = _state.value
        val locationId = current.selectedLocation?.id ?: return@operate
        // Refresh the storefront and the open merchant so the new rating shows up; failures are ignored.
        runCatching { repository.storefront(locationId, current.search) }
            .onSuccess { dto ->
                _state.update {
                    if (it.selectedLocation?.id == locationId) it.copy(storefront = dto) else it
                }
            }
        val merchant = current.selectedMerchant ?: return@operate
        // Skips the merchant refresh when the rated order belongs to another merchant or has none.
        if (merchant.id != order.merchant?.id) return@operate
        runCatching { repository.merchant(locationId, merchant.id) }
            .onSuccess { dto ->
                _state.update {
                    if (it.selectedMerchant?.id == dto.id) it.copy(selectedMerchant = dto) else it
                }
            }
    }

    fun saveAddress(request: AddressRequest): Job =
        operate {
            // The server returns the full address list, which replaces the cached one. Without a
            // cached workspace the list is discarded, and only the message and
            // latestSavedAddressId are set.
            val dto = repository.saveAddress(request)
            _state.update {
                it.copy(
                    workspace = it.workspace?.copy(addresses = dto.addresses),
                    message = dto.message,
                    latestSavedAddressId = dto.address?.id,
                )
            }
        }

    fun deleteAddress(id: Long): Job =
        operate {
            // Same pattern: the returned list replaces the cached addresses only when a workspace
            // exists.
            val dto = repository.deleteAddress(id)
            _state.update { it.copy(workspace = it.workspace?.copy(addresses = dto.addresses), message = dto.message) }
        }

    fun updateProfile(
        name: String,
        phone: String,
    ): Job = operate {
        val dto = repository.profile(name, phone)
        // Only the customer part of the cached workspace is replaced.
        _state.update { it.copy(workspace = it.workspace?.copy(customer = dto.customer), message = dto.message) }
    }

    fun changePassword(
        current: String,
        password: String,
        confirmation: String,
    ): Job = operate {
        // Only the server message is kept; the local session is not changed here.
        val dto = repository.password(current, password, confirmation)
        _state.update { it.copy(message = dto.message) }
    }
    // ── Account deletion ───────────────────────────────────────────────
    // Stops the alert poller and forgets its snapshot, clears the local session
    // and cart, then resets the signed-in state back to the home screen with the
    // server's message.
    fun deleteAccount(currentPassword: String) = operate {
        // The server call comes first; if it fails, operate reports the error and nothing local is
        // cleared.
        val resp = repository.deleteAccount(currentPassword)
        alertJob?.cancel()
        alertsInitialized = false
        lastAlertId = null
        repository.clearSession()
        repository.clearCart()
        _state.update {
            it.copy(
                signedIn = false,
                screen = CustomerScreen.HOME,
                tab = CustomerTab.HOME,
                workspace = null,
                orders = emptyList(),
                alerts = emptyList(),
                selectedOrder = null,
                cart = emptyList(),
                message = resp.message,
            )
        }
    }

    /**
     * Clears the success message and the error together.
     */
    fun clearMessage() = _state.update { it.copy(message = null, error = null) }

    // ── Data loads ───────────────────────────────────────────────────────
    // Loads the workspace while signed in.
    private fun loadWorkspace() = viewModelScope.launch {
        if (!_state.value.signedIn) return@launch
        // load sets and clears busy itself.
        load { ws -> _state.update { it.copy(workspace = ws) } }
    }

    private fun loadOrders() = viewModelScope.launch {
        // Does nothing when signed out.
        if (!_state.value.signedIn) return@launch
        // Own loading flag, separate from busy.
        _state.update { it.copy(loading = true, error = null) }
        runCatching { repository.orders().data }
            .onSuccess { v -> _state.update { it.copy(orders = v, loading = false) } }
            .onFailure { handle(it) }
    }

    // Loads the detail of the shop that owns the cart. Best-effort and
    // cart-guarded: a stale load for a shop the customer has since left is dropped.
    private fun loadCartMerchant() {
        val s = _state.value
        val line = s.cart.firstOrNull() ?: return
        val merchantId = line.merchantId ?: return
        val location = s.selectedLocation ?: return
        viewModelScope.launch {
            runCatching { repository.merchant(location.id, merchantId) }
                .onSuccess { detail ->
                    _state.update {
                        // Example: the request starts for merchant m1, but the cart is cleared
                        // before the reply, so the first line no longer has m1 and the reply is
                        // ignored.
                        if (it.cart.firstOrNull()?.merchantId == merchantId) {
                            // Also re-reads the persisted cart and drops the quote, pairing the
                            // merchant detail with the cart as it is now.
                            it.copy(selectedMerchant = detail, cart = repository.cart(), quote = null)
                        } else {
                            it
                        }
                    }
                }
        }
    }

    // Best-effort re-hydration of the workspace (with its unread alert count)
    // and the orders list. Each read is handled on its own: a failure of one
    // is ignored and leaves the cached state as it was.
    private suspend fun refreshSignedInData() {
        runCatching { repository.workspace() }.onSuccess { ws ->
            _state.update {
                it.copy(
                    workspace = ws,
                    alertCount = ws.summary.unreadAlerts,
                )
            }
        }
        runCatching { repository.orders().data }
            .onSuccess { v -> _state.update { it.copy(orders = v) } }
    }

    /**
     * Shared workspace fetch: sets busy and clears error, passes the result to onReady, then
     * clears busy.
     */
    private suspend fun load(onReady: (WorkspaceResponse) -> Unit) {
        _state.update { it.copy(busy = true, error = null) }
        runCatching { repository.workspace() }
            .onSuccess { workspace ->
                onReady(workspace)
                // On failure, busy is reset by handle instead.
                _state.update { it.copy(busy = false) }
            }
            .onFailure { handle(it) }
    }

    /**
     * Polls alerts every 15 seconds. The loop checks signedIn before each round, so it also ends
     * after sign-out without being cancelled; a failed poll is skipped and retried after the
     * delay.
     */
    private fun startAlertPolling() {
        if (alertJob?.isActive == true || !_state.value.signedIn) return
        alertJob = viewModelScope.launch {
            while (_state.value.signedIn) {
                val alerts = runCatching { repository.alerts() }.getOrNull()
                if (alerts != null) {
                    // The first alert in the list is treated as the newest.
                    val newest = alerts.alerts.firstOrNull()
                    // The first poll only remembers the newest alert; later polls notify when it changes.
                    if (!alertsInitialized) {
                        lastAlertId = newest?.id
                        alertsInitialized = true
                    } else if (newest != null && newest.id != lastAlertId) {
                        // Only the newest alert is notified, even if several arrived since the
                        // last poll.
                        notifier.notify(
                            CustomerOrderAlert(newest.id, newest.type, newest.title, newest.message, newest.orderId, newest.createdAt, newest.action, newest.imageUrl),
                        )
                        lastAlertId = newest.id
                        // A new alert also refreshes the orders list; a failure here is ignored.
                        runCatching { repository.orders() }.getOrNull()?.let { latest ->
                            _state.update { it.copy(orders = latest.data) }
                        }
                    }
                    // The unread count always updates. The visible list is replaced only while the
                    // notifications screen is open; other screens keep the list they already have.
                    _state.update { it.copy(alertCount = alerts.unreadCount, alerts = if (it.screen == CustomerScreen.NOTIFICATIONS) alerts.alerts else it.alerts) }
                }
                delay(15_000)
            }
        }
    }

    /**
     * Runs block in viewModelScope with busy set and any earlier message or error cleared. Every
     * Throwable, including those from error, require and check in callers, goes to handle.
     */
    private fun operate(block: suspend () -> Unit): Job = viewModelScope.launch {
        _state.update { it.copy(busy = true, message = null, error = null) }
        try {
            block()
        } catch (error: Throwable) {
            handle(error)
        } finally {
            // This also runs on cancellation, so busy never stays stuck at true.
            _state.update { it.copy(busy = false) }
        }
    }

    /**
     * A 401 clears the session, stops polling, resets all loading flags and opens login. Any other
     * error resets the same flags and shows the repository's readable text.
     */
    private fun handle(error: Throwable) {
        if (error is HttpException && error.code() == 401) {
            repository.clearSession()
            alertJob?.cancel()
            _state.update {
                it.copy(
                    loading = false,
                    isLoadingLocations = false, isDetecting = false,
                    signedIn = false,
                    screen = CustomerScreen.AUTH,
                    authMode = CustomerAuthMode.LOGIN,
                    busy = false,
                    error = "Your secure session expired. Please sign in again.",
                )
            }
            return
        }
        _state.update { it.copy(loading = false, isLoadingLocations = false, isDetecting = false, busy = false, error = repository.readableError(error)) }
    }

    /**
     * Sent with login and registration; trim drops the separating space if either Build field is
     * empty.
     */
    private fun deviceName() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Default screen for each tab. The exhaustive when makes a new tab fail to compile until it is
     * mapped here.
     */
    private fun screenForTab(tab: CustomerTab) = when (tab) {
        CustomerTab.HOME -> CustomerScreen.HOME
        CustomerTab.STORES -> CustomerScreen.STORES
        CustomerTab.CART -> CustomerScreen.CART
        CustomerTab.ORDERS -> CustomerScreen.ORDERS
        CustomerTab.ACCOUNT -> CustomerScreen.ACCOUNT
    }
}
