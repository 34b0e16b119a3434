package app.garrerel.customer.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.garrerel.customer.data.CustomerRepository
import app.garrerel.customer.data.WorkspaceResponse
import app.garrerel.customer.notifications.CustomerOrderAlert
import app.garrerel.customer.notifications.CustomerOrderAlertNotifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class CustomerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CustomerRepository(application)
    private val notifier = CustomerOrderAlertNotifier(application)
    private val mutableState = MutableStateFlow(
        CustomerUiState(
            signedIn = repository.hasSession(),
            screen = if (repository.hasSession()) CustomerScreen.HOME else CustomerScreen.AUTH,
            loading = repository.hasSession(),
        ),
    )
    val state: StateFlow<CustomerUiState> = mutableState.asStateFlow()
    private var lastAlertId: String? = null
    private var alertsInitialized = false
    private var alertJob: Job? = null

    init { if (repository.hasSession()) refresh(showLoading = true) }

    private suspend fun load(onReady: (WorkspaceResponse) -> Unit) {
        mutableState.update { it.copy(running = true, error = null) }
        runCatching { repository.workspace() }
            .onSuccess { workspace ->
                onReady(workspace)
                // On failure, running is reset by handle instead.
                mutableState.update { it.copy(running = false) }
            }
            .onFailure { handle(it) }
    }

    private fun startAlertPolling() {
        // Guards against a second polling loop when this is called again, and never starts polling
        // while signed out.
        if (alertJob?.isActive == true || !mutableState.value.signedIn) return
        alertJob = viewModelScope.launch {
            while (mutableState.value.signedIn) {
                // A failed fetch is dropped and the loop retries after the delay, so network
                // errors never stop polling.
                val alerts = runCatching { repository.alerts() }.getOrNull()
                if (alerts != null) {
                    // An empty list gives null, so no notification fires until an alert appears.
                    val newest = alerts.alerts.firstOrNull()
                    // The first poll only remembers the newest alert; later polls notify when it changes.
                    if (!alertsInitialized) {
                        lastAlertId = newest?.id
                        alertsInitialized = true
                    } else if (newest != null && newest.id != lastAlertId) {
                        notifier.notify(
                            CustomerOrderAlert(newest.id, newest.type, newest.title, newest.message, newest.orderId, newest.createdAt, newest.action, newest.imageUrl),
                        )
                        lastAlertId = newest.id
                        // Orders are reloaded after a new alert, and a failed reload leaves the
                        // current list unchanged.
                        runCatching { repository.orders() }.getOrNull()?.let { latest ->
                            mutableState.update { it.copy(orders = latest.data) }
                        }
                    }
                    // The unread count always updates, but the alert list is replaced only while
                    // the notifications screen is showing, so other screens keep their last list.
                    mutableState.update { it.copy(unreadCount = alerts.unreadCount, alerts = if (it.screen == CustomerScreen.NOTIFICATIONS) alerts.alerts else it.alerts) }
                }
                delay(15_000)
            }
        }
    }

    private fun operate(block: suspend () -> Unit): Job = viewModelScope.launch {
        mutableState.update { it.copy(running = true, notice = null, error = null) }
        try {
            block()
        } catch (error: Throwable) {
            handle(error)
        } finally {
            // This also runs on cancellation, so running never stays stuck at true.
            mutableState.update { it.copy(running = false) }
        }
    }

    private fun handle(error: Throwable) {
        // A 401 clears the stored session, stops polling and returns to login; other errors keep
        // the current screen and only show a message.
        if (error is HttpException && error.code() == 401) {
            repository.clearSession()
            alertJob?.cancel()
            mutableState.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    loadingMore = false,
                    signedIn = false,
                    screen = CustomerScreen.AUTH,
                    authMode = CustomerAuthMode.LOGIN,
                    running = false,
                    error = "Your secure session expired. Please sign in again.",
                )
            }
            return
        }
        mutableState.update { it.copy(loading = false, refreshing = false, loadingMore = false, running = false, error = repository.readableError(error)) }
    }

    /**
     * Trimming drops the stray space when either part is blank.
     */
    private fun deviceName() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    private fun screenForTab(tab: CustomerTab) = when (tab) {
        CustomerTab.HOME -> CustomerScreen.HOME
        CustomerTab.STORES -> CustomerScreen.STORES
        CustomerTab.CART -> CustomerScreen.CART
        CustomerTab.ORDERS -> CustomerScreen.ORDERS
        CustomerTab.ACCOUNT -> CustomerScreen.ACCOUNT
    }
}
