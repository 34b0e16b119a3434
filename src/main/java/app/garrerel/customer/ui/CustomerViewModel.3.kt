package app.garrerel.customer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.garrerel.customer.data.CustomerRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class CustomerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the application is a GarrerelApp.
     */
    private val app = application as GarrerelApp
    private val repository = CustomerRepository(app.appContainer, application)

    private val _state = MutableStateFlow(CustomerUiState(session = repository.session()))
    val state: StateFlow<CustomerUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            repository.appBootstrap().onSuccess { bootstrap ->
                updateState { copy(appUpdate = bootstrap.appUpdate) }
            }
        }
        viewModelScope.launch {
            val cached = repository.locations()
            if (cached.isNotEmpty()) updateState { copy(locations = cached) }
            // Cached locations are shown first, then replaced by the network list; the banner
            // appears only when there was no cache, so a failed fetch never hides usable cached
            // locations.
            repository.publicLocations().onSuccess { result ->
                updateState { copy(locations = result.data) }
            }.onFailure { error ->
                if (cached.isEmpty()) {
                    updateState { copy(banner = error.message ?: "Garrerel locations could not be loaded.") }
                }
            }
        }
        // Runs alongside the two launches above; their completion order is not fixed.
        loadStorefront()
    }

    fun loadStorefront(search: String = _state.value.search): Job = viewModelScope.launch {
        updateState { copy(loadingHome = true, banner = null) }
        // A blank or whitespace-only search is sent as null.
        repository.storefront(
            locationId = _state.value.selectedLocation?.id,
            search = search.trim().takeIf(String::isNotEmpty),
            definedRadius = _state.value.storesWithinArea,
        ).onSuccess { storefront ->
            updateState {
                // A storefront without a current location keeps the previously selected one.
                copy(
                    harborId = storefront.frame?.id,
                    selectedLocation = storefront.currentLocation ?: selectedLocation,
                    storefront = storefront,
                    merchantResults = storefront.merchants,
                    loadingHome = false,
                    navigationPending = false,
                )
            }
        }.onFailure { error ->
            updateState {
                copy(
                    loadingHome = false,
                    navigationPending = false,
                    banner = error.message ?: "Stores could not be loaded.",
                )
            }
        }
    }

    fun refreshAll(): Job = viewModelScope.launch {
        updateState { copy(refreshing = true, banner = null) }
        // Refresh the bootstrap too, not just locations and storefront.
        repository.appBootstrap().onSuccess { bootstrap ->
            updateState { copy(appUpdate = bootstrap.appUpdate) }
        }
        repository.publicLocations().onSuccess { result ->
            updateState { copy(locations = result.data) }
        }
        // A picker is required when the current location has no collection mode, or has an address
        // or an error; if the call fails, only a CustomerApiException requires it.
        repository.current(_state.value.selectedLocation?.id)
            .onSuccess { updateState { copy(locationPickerRequired = it.collectionMode == null || it.address != null || it.error != null) } }
            .onFailure { error -> updateState { copy(locationPickerRequired = error is CustomerApiException) } }
        // Only this step clears refreshing. On failure the banner takes the raw error message, so
        // an error without one leaves the banner cleared.
        repository.storefront(
            locationId = _state.value.selectedLocation?.id,
            search = _state.value.search.trim().takeIf(String::isNotEmpty),
            definedRadius = _state.value.storesWithinArea,
        ).onSuccess { storefront ->
            updateState { copy(storefront = storefront, harborId = storefront.frame?.id, selectedLocation = storefront.currentLocation ?: selectedLocation, merchantResults = storefront.merchants, refreshing = false) }
        }.onFailure { error ->
            updateState { copy(refreshing = false, banner = error.message) }
        }
    }

    fun openMerchant(id: String): Job = operate {
        // Throws before any request when no location is selected.
        val location = _state.value.selectedLocation ?: error("Choose a Garrerel location first.")
        val merchant = repository.merchant(location.id, id)
        updateState {
            copy(
                screen = CustomerScreen.MERCHANT,
                selectedMerchant = merchant,
            )
        }
    }

    fun navigateBack() {
        updateState {
            when (screen) {
                CustomerScreen.MERCHANT -> {
                    // Back from a merchant returns to the active tab's screen; the merchant is
                    // kept only when that screen is the cart.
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
                // Leaving an errand discards its stops, quote and result.
                CustomerScreen.ERRAND -> copy(screen = CustomerScreen.HOME, errandStops = emptyList(), errandQuote = null, errandResult = null)
                CustomerScreen.SUPPORT -> copy(screen = CustomerScreen.ACCOUNT, tab = CustomerTab.ACCOUNT)
                // The tab is kept when returning to notifications; any other return screen
                // switches to the orders tab.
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
                CustomerScreen.AUTH -> copy(screen = screenForTab(returnAfterAuth), tab = returnAfterAuth)
                else -> copy(screen = CustomerScreen.HOME, tab = CustomerTab.HOME)
            }
        }
    }

    fun chooseTab(tab: CustomerTab) {
        // Orders and account need a session; the requested tab is saved so that signing in can
        // return to it.
        if ((tab == CustomerTab.ORDERS || tab == CustomerTab.ACCOUNT) && !_state.value.signedIn) {
            updateState { copy(screen = CustomerScreen.AUTH, authMode = CustomerAuthMode.LOGIN, returnAfterAuth = tab, banner = null) }
            return
        }
        updateState { copy(screen = screenForTab(tab), tab = tab, notice = null, banner = null) }
        when (tab) {
            CustomerTab.HOME -> loadStorefront()
            CustomerTab.ORDERS -> loadOrders()
            CustomerTab.STORES -> loadStorefront()
            CustomerTab.CART -> {
                // The cart merchant is cleared before reloading so a stale merchant is not shown
                // beside the fresh cart.
                updateState { copy(cart = repository.cart(), cartMerchant = null) }
                loadCartMerchant()
            }
            CustomerTab.ACCOUNT -> loadWorkspace()
        }
    }

    /**
     * The default empty search clears any earlier search in state as well as in the request.
     */
    fun openStores(search: String = "") {
        updateState { copy(screen = CustomerScreen.STORES, tab = CustomerTab.STORES, search = search) }
        loadStorefront(search)
    }

    fun showLogin(returnTo: CustomerTab = CustomerTab.HOME) {
        updateState {
            copy(
                screen = CustomerScreen.AUTH,
                authMode = CustomerAuthMode.LOGIN,
                returnAfterAuth = returnTo,
                banner = null,
            )
        }
    }

    /**
     * returnAfterAuth is left as it was, so registration returns wherever the last login prompt
     * pointed.
     */
    fun showRegistration() {
        updateState {
            copy(
                screen = CustomerScreen.AUTH,
                authMode = CustomerAuthMode.REGISTER,
                banner = null,
            )
        }
    }

    fun openErrand() {
        if (!_state.value.signedIn) {
            showLogin(CustomerTab.HOME)
            return
        }
        // A missing storefront or tenant counts as errands disabled.
        if (_state.value.storefront?.tenant?.errandEnabled != true) {
            updateState { copy(banner = "Garrerel errands are unavailable at this location right now.") }
            return
        }
        // The workspace load is not awaited; the errand screen opens at once.
        if (_state.value.workspace == null) loadWorkspace()
        updateState { copy(screen = CustomerScreen.ERRAND, errandStops = emptyList(), errandQuote = null, errandResult = null, notice = null, banner = null) }
    }

    /**
     * Loads the customer's support cases and orders, then opens the support screen.
     */
    fun openSupport(): Job = operate {
        if (!_state.value.signedIn) error("Sign in to contact support.")
        val cases = repository.supportCases()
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

    fun openAccountPage(screen: CustomerScreen) {
        // Any screen outside the four account menu pages is ignored.
        if (screen !in setOf(
                CustomerScreen.MENU_PROFILE,
                CustomerScreen.MENU_ADDRESSES,
                CustomerScreen.MENU_SECURITY,
                CustomerScreen.MENU_COUPONS,
            )
        ) return
        updateState { copy(screen = screen, tab = CustomerTab.ACCOUNT, notice = null, banner = null) }
    }

    // Atomically replaces the UI state with the result of the transform.
    private inline fun updateState(transform: CustomerUiState.() -> CustomerUiState) {
        // MutableStateFlow.update may run the transform more than once when writers race, so
        // transforms passed here must not have side effects.
        _state.update { it.transform() }
    }

}
