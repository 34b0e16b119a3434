package app.garrerel.customer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.data.CustomerRepository
import app.garrerel.customer.data.MenuItemDto
import app.garrerel.customer.data.MerchantDetailDto
import app.garrerel.customer.notifications.CustomerPushTokenSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CustomerViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val repository = CustomerRepository(application)
    private val mutableState = MutableStateFlow(CustomerUiState())
    private var alertJob: Job? = null
    private var alertsInitialized = false
    private var lastAlertId: String? = null

    val state: StateFlow<CustomerUiState> = mutableState

    fun checkoutErrand(
        delivery: CustomerAddressDto,
        itemsRequested: String,
        budget: Double,
        instructions: String,
        paymentMethod: String
    ) = operate {
        // error() and require() throw before the repository is called, so no errand is sent
        // without a chosen pickup and a reviewed quote in state.
        val pickup = mutableState.value.errandPickup
            ?: error("Search and select the pickup place first.")
        require(mutableState.value.errandQuote != null) { "Calculate and review the estimate first." }
        val response = repository.checkoutErrand(
            pickup = pickup,
            delivery = delivery,
            itemsRequested = itemsRequested,
            budget = budget,
            instructions = instructions.ifBlank { null },
            paymentMethod = paymentMethod
        )
        // A successful errand clears the pickup search, pickup and quote, so the next errand
        // starts empty. Back from the new order leads to the orders list.
        mutableState.update {
            it.copy(
                screen = CustomerScreen.ORDER,
                selectedTab = CustomerTab.ORDERS,
                errandPickupResults = emptyList(),
                errandPickup = null,
                errandQuote = null,
                activeOrder = response.order,
                orderBackScreen = CustomerScreen.ORDERS,
                infoMessage = response.message
            )
        }
        refreshSignedInData()
    }

    fun login(identifier: String, password: String) = operate {
        val tenant = mutableState.value.selectedLocation
            ?: error("Choose a Garrerel location first.")
        val response = repository.login(
            tenantId = tenant.id,
            identifier = identifier,
            password = password,
            deviceName = deviceName()
        )
        // Read once login succeeds, so the user returns to the tab that asked them to sign in.
        // register always lands on HOME instead.
        val destination = mutableState.value.returnAfterAuth
        mutableState.update {
            it.copy(
                signedIn = true,
                screen = screenForTab(destination),
                selectedTab = destination,
                infoMessage = "Welcome back, ${response.customer.name}."
            )
        }
        // Signed-in data loads only after signedIn is true. Alerts and push registration start
        // after that.
        refreshSignedInData()
        startAlertPolling()
        CustomerPushTokenSync.registerCurrent(getApplication())
    }

    fun register(
        name: String,
        phone: String,
        email: String,
        password: String,
        confirmation: String
    ) = operate {
        val tenant = mutableState.value.selectedLocation
            ?: error("Choose a Garrerel location first.")
        val response = repository.register(
            tenantId = tenant.id,
            name = name,
            phone = phone,
            email = email,
            password = password,
            passwordConfirmation = confirmation,
            deviceName = deviceName()
        )
        mutableState.update {
            it.copy(
                signedIn = true,
                screen = CustomerScreen.HOME,
                selectedTab = CustomerTab.HOME,
                infoMessage = "Welcome to ${response.tenant.name}, ${response.customer.name}."
            )
        }
        refreshSignedInData()
        startAlertPolling()
        CustomerPushTokenSync.registerCurrent(getApplication())
    }

    fun logout() = operate {
        // Polling is cancelled and its bookkeeping reset before the token is unregistered and the
        // session ends. A later startAlertPolling then begins with alertsInitialized false and no
        // lastAlertId.
        alertJob?.cancel()
        alertsInitialized = false
        lastAlertId = null
        CustomerPushTokenSync.unregisterCurrent(getApplication())
        repository.logout()
        // Only account data is cleared. selectedLocation and selectedCart are left as they were.
        mutableState.update {
            it.copy(
                signedIn = false,
                screen = CustomerScreen.HOME,
                selectedTab = CustomerTab.HOME,
                profile = null,
                addresses = emptyList(),
                orders = emptyList(),
                activeOrder = null,
                alerts = emptyList(),
                unreadAlerts = 0,
                infoMessage = "You are signed out."
            )
        }
    }

    fun addToCart(
        merchant: MerchantDetailDto,
        item: MenuItemDto,
        optionIds: Set<Int>,
        quantity: Int
    ) = operate {
        val cart = repository.addToCart(merchant, item, optionIds, quantity)
        // Any cart change drops checkoutQuote, since it priced the earlier cart. updateQuantity
        // and removeCartLine do the same.
        mutableState.update {
            it.copy(
                selectedCart = cart,
                checkoutQuote = null,
                infoMessage = "${item.name} added to your cart."
            )
        }
    }

    /**
     * signature picks the cart line to change.
     */
    fun updateQuantity(signature: String, quantity: Int) {
        val cart = repository.updateCartQuantity(signature, quantity)
        mutableState.update { it.copy(selectedCart = cart, checkoutQuote = null) }
    }

    fun removeCartLine(signature: String) {
        val cart = repository.removeCartLine(signature)
        mutableState.update { it.copy(selectedCart = cart, checkoutQuote = null) }
    }

}
