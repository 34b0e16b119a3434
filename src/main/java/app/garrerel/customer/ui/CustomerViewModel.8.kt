package app.garrerel.customer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.garrerel.customer.data.CustomerRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CustomerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CustomerRepository(CustomerContainer(application))

    private val _state = MutableStateFlow(CustomerUiState())
    val state: StateFlow<CustomerUiState> = _state

    private var alertJob: Job? = null
    private var alertsInitialized = false
    private var lastAlertId: String? = null

    // ── Account deletion ───────────────────────────────────────────────
    // Stops the alert poller and forgets its snapshot, clears the local session
    // and cart, then resets the signed-in state back to the home screen with the
    // server's message.
    fun deleteAccount(currentPassword: String) = operate {
        // If the server call throws, nothing below runs, so the session, cart and alert poller
        // stay as they were.
        val resp = repository.deleteAccount(currentPassword)
        // Resetting these three together means a later poller starts with no previous snapshot to
        // compare against.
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
                inbox = emptyList(),
                cart = emptyList(),
                message = resp.message,
            )
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null, error = null) }

    // ── Data loads ───────────────────────────────────────────────────────
    // Loads the workspace while signed in.
    private fun loadWorkspace() = viewModelScope.launch {
        // Signed-in state is checked when the coroutine runs, not when it is launched.
        if (!_state.value.signedIn) return@launch
        load { ws -> _state.update { it.copy(workspace = ws) } }
    }

    private fun loadOrders() = viewModelScope.launch {
        if (!_state.value.signedIn) return@launch
        // Own loading flag, separate from busy.
        _state.update { it.copy(ordersLoading = true, error = null) }
        runCatching { repository.orders().data }
            .onSuccess { v -> _state.update { it.copy(orders = v, ordersLoading = false) } }
            .onFailure { handle(it) }
    }

    // Loads the detail of the shop that owns the cart. Best-effort and
    // cart-guarded: a stale load for a shop the customer has since left is dropped.
    private fun loadCartMerchant() {
        val s = _state.value
        // Only the first cart line's merchant is loaded. An empty cart, a line without merchantId,
        // or no selected location loads nothing.
        val line = s.cart.firstOrNull() ?: return
        val mid = line.merchantId ?: return
        val location = s.selectedLocation ?: return
        viewModelScope.launch {
            runCatching { repository.merchant(location.id, mid) }
                .onSuccess { detail ->
                    _state.update {
                        // A load that finishes after the cart's first line has moved to another
                        // shop, or the cart has emptied, returns the state unchanged. When it
                        // applies, the cart is re-read and the quote is cleared alongside the new
                        // merchant.
                        if (it.cart.firstOrNull()?.merchantId == mid) {
                            it.copy(merchant = detail, cart = repository.cart(), quote = null)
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
                    unreadThreads = ws.summary.unreadAlerts,
                )
            }
        }
        // This runs even when the workspace read failed.
        runCatching { repository.orders().data }
            .onSuccess { v -> _state.update { it.copy(orders = v) } }
    }

}
