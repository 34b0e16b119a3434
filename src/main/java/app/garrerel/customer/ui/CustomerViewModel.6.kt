package app.garrerel.customer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.data.CustomerRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class CustomerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CustomerRepository(application)
    /**
     * Seeded from the repository, so the cart and its shop are restored when the view model is
     * created.
     */
    private val mutableState = MutableStateFlow(CustomerUiState(cartShopName = repository.cartShopName(), cart = repository.cart()))
    val state: StateFlow<CustomerUiState> = mutableState

    fun clearCart() {
        repository.clearCart()
        mutableState.update { it.copy(cart = emptyList(), quote = null, message = "Cart cleared.") }
    }

    fun quote(address: CustomerAddressDto, couponCode: String) = operate {
        // Clear the old quote before requesting a new one, so a stale total is never shown for a
        // changed address or coupon, including when the request fails.
        mutableState.update { it.copy(quote = null) }
        val quote = repository.quote(address.latitude, address.longitude, couponCode)
        mutableState.update { it.copy(quote = quote.quote) }
    }

    fun checkout(address: CustomerAddressDto, instructions: String, paymentMethod: String, couponCode: String) = operate {
        // Fails before any repository call, so an order is never placed while signed out.
        check(mutableState.value.signedIn) { "Sign in before checkout." }
        val response = repository.checkout(
            address.address,
            address.latitude,
            address.longitude,
            instructions.ifBlank { address.instructions },
            paymentMethod,
            couponCode
        )
        mutableState.update { it.copy(screen = CustomerScreen.ORDER, tab = CustomerTab.ORDERS, cart = emptyList(), selectedOrder = response.order, quote = null, message = response.message) }
        refreshSignedInData()
    }

    fun openOrder(id: String) = operate {
        // The order screen returns to wherever it was opened from.
        val returnScreen = if (mutableState.value.screen == CustomerScreen.NOTIFICATIONS) CustomerScreen.NOTIFICATIONS else CustomerScreen.ORDERS
        mutableState.update { it.copy(screen = CustomerScreen.ORDER, selectedOrder = repository.order(id), orderReturnScreen = returnScreen) }
    }

    fun cancelOrder(id: String, reason: String) = operate {
        mutableState.update { it.copy(selectedOrder = repository.cancel(id, reason), message = "Order cancelled.") }
        loadOrders()
    }

    fun rateOrder(id: String, rating: Int, review: String) = operate {
        val order = repository.rate(id, rating, review)
        mutableState.update {
            it.copy(
                orders = it.orders.map { existing -> if (existing.id == id) order else existing },
                selectedOrder = if (it.selectedOrder?.id == id) order else it.selectedOrder,
                message = "Thank you. Your Rider rating was saved."
            )
        }
    }

}
