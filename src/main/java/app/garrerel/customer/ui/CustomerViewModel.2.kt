package app.garrerel.customer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.garrerel.customer.GarrerelCustomerApplication
import app.garrerel.customer.data.OperatorLocation
import app.garrerel.customer.notifications.CustomerOrderAlertNotifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CustomerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the app's Application class is GarrerelCustomerApplication.
     */
    private val repository = (application as GarrerelCustomerApplication).repository
    private val notifier = CustomerOrderAlertNotifier(application)
    private val _state = MutableStateFlow(
        CustomerUiState(
            selectedLocation = repository.selectedLocation(),
            signedIn = repository.isSignedIn(),
            cart = repository.cart(),
        ),
    )
    val state: StateFlow<CustomerUiState> = _state.asStateFlow()

    private var alertJob: Job? = null
    private var alertsInitialized = false
    private var lastAlertId: String? = null

    init {
        val selected = _state.value.selectedLocation
        if (selected == null) {
            _state.update { it.copy(initializing = false, loadingLocations = true) }
            loadLocations()
        } else {
            // A session that belongs to another tenant is dropped.
            if (repository.isSignedIn() && repository.signedInTenantId() != selected.id) {
                repository.clearSession()
                _state.update { it.copy(signedIn = false) }
            }
            _state.update { it.copy(initializing = false) }
            loadStorefront()
            // Reads the state, not the repository, because the session may have been cleared just
            // above.
            if (_state.value.signedIn) {
                loadWorkspace()
                startAlertPolling()
            }
        }
    }

    fun loadLocations(): Job = viewModelScope.launch {
        _state.update { it.copy(loadingLocations = true, error = null) }
        runCatching { repository.locations() }
            .onSuccess { locations -> _state.update { it.copy(locations = locations, loadingLocations = false) } }
            .onFailure { handle(it) }
    }

    fun detectNearest(latitude: Double, longitude: Double): Job = viewModelScope.launch {
        _state.update { it.copy(detectingLocation = true, issue = null, error = null) }
        runCatching { repository.nearest(latitude, longitude) }
            .onSuccess { response ->
                val nearest = response.nearest
                if (nearest != null) {
                    selectLocation(nearest)
                    // Must follow selectLocation, which replaces the whole state and would discard
                    // coordinates stored before it.
                    rememberCurrentLocation(latitude, longitude)
                } else {
                    _state.update { it.copy(loadingLocations = false, detectingLocation = false, locations = response.locations, issue = response.message) }
                }
            }
            .onFailure { handle(it) }
    }

    fun gpsUnavailable() = _state.update { it.copy(loadingLocations = false, detectingLocation = false, issue = "We could not get a GPS position. Choose a Garrerel location below or try again outdoors.") }

    fun rememberCurrentLocation(latitude: Double, longitude: Double) = _state.update { it.copy(currentLatitude = latitude, currentLongitude = longitude) }

    fun selectLocation(location: OperatorLocation) {
        // Reset so alert tracking for the new location starts from scratch rather than comparing
        // against the old location's last alert.
        alertsInitialized = false
        lastAlertId = null
        val previousTenantId = repository.signedInTenantId()
        // Only a prior session for a different location counts as a change; with no session, the
        // cart is kept.
        val changedTenant = previousTenantId != null && previousTenantId != location.id
        if (changedTenant) {
            repository.clearSession()
            repository.clearCart()
        }
        repository.saveLocation(location)
        // The state is rebuilt rather than copied, so storefront, search, screen and earlier
        // messages from the old location are dropped.
        _state.value = CustomerUiState(
            initializing = false,
            selectedLocation = location,
            signedIn = repository.isSignedIn(),
            cart = repository.cart(),
            issue = location.locationLabel + " selected.",
        )
        loadStorefront()
        if (_state.value.signedIn) {
            loadWorkspace()
            startAlertPolling()
        }
    }

    fun changeLocation(): Job = viewModelScope.launch {
        // Stop polling before the location is cleared so no alerts arrive for a location no longer
        // selected.
        alertJob?.cancel()
        alertsInitialized = false
        lastAlertId = null
        repository.clearSelectedLocation()
        _state.update {
            it.copy(
                initializing = false,
                selectedLocation = null,
                locations = emptyList(),
                loadingLocations = true,
                detectingLocation = false,
                screen = CustomerScreen.HOME,
                activeTab = CustomerTab.HOME,
                issue = null,
                error = null,
            )
        }
        loadLocations()
    }

    /**
     * Omitting search reruns the current query, e.g. after a location change.
     */
    fun loadStorefront(search: String = _state.value.search): Job = viewModelScope.launch {
        // Without a selected location there is nothing to load, and no loading flag is set.
        val location = _state.value.selectedLocation ?: return@launch
        _state.update { it.copy(search = search, loadingStorefront = true, error = null) }
        runCatching { repository.storefront(location.id, search) }
            .onSuccess { storefront -> _state.update { it.copy(storefront = storefront, loadingStorefront = false) } }
            .onFailure { handle(it) }
    }

}
