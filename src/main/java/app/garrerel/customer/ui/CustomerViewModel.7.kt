package app.garrerel.customer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.garrerel.customer.data.AddressRequest
import app.garrerel.customer.data.CustomerRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CustomerViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = CustomerRepository(application)
    private val _state = MutableStateFlow(CustomerUiState())
    val state: StateFlow<CustomerUiState> = _state.asStateFlow()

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
        // Snapshot taken after the rating update; the location, search and merchant used below all
        // come from it.
        val current = _state.value
        val locationId = current.selectedLocation?.id ?: return@operate
        // Refresh the storefront and the open merchant so the new rating shows up; failures are ignored.
        runCatching { repository.storefront(locationId, current.search) }
            .onSuccess { dto ->
                _state.update {
                    // Applies the result only if the same location is still selected, so a reply
                    // arriving after the user switched locations is dropped.
                    if (it.selectedLocation?.id == locationId) it.copy(storefront = dto) else it
                }
            }
        val merchant = current.selectedMerchant ?: return@operate
        // A rated order with no merchant never matches, so the open merchant is then left as it
        // was.
        if (merchant.id != order.merchant?.id) return@operate
        runCatching { repository.merchant(locationId, merchant.id) }
            .onSuccess { dto ->
                _state.update {
                    // Checked again on the live state because the user may have closed or changed
                    // merchants while the request ran.
                    if (it.selectedMerchant?.id == dto.id) it.copy(selectedMerchant = dto) else it
                }
            }
    }

    fun saveAddress(request: AddressRequest): Job =
        operate {
            val dto = repository.saveAddress(request)
            _state.update {
                it.copy(
                    workspace = it.workspace?.copy(addresses = dto.addresses),
                    message = dto.message,
                    selectedAddressId = dto.address?.id,
                )
            }
        }

    fun deleteAddress(id: Long): Job =
        operate {
            val dto = repository.deleteAddress(id)
            _state.update { it.copy(workspace = it.workspace?.copy(addresses = dto.addresses), message = dto.message) }
        }

    fun updateProfile(
        name: String,
        phone: String,
    ): Job = operate {
        val dto = repository.profile(name, phone)
        _state.update { it.copy(workspace = it.workspace?.copy(customer = dto.customer), message = dto.message) }
    }

    fun changePassword(
        current: String,
        password: String,
        confirmation: String,
    ): Job = operate {
        val dto = repository.password(current, password, confirmation)
        _state.update { it.copy(message = dto.message) }
    }
}
