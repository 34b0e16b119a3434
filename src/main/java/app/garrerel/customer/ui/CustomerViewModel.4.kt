package app.garrerel.customer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.data.CustomerRepository
import app.garrerel.customer.data.GeocodeResultDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CustomerViewModel(application: Application) : AndroidViewModel(application) {
  private val repository = CustomerRepository(application)
  private val _state = MutableStateFlow(CustomerUiState(booting = true))
  val state = _state.asStateFlow()

  fun openNotifications() {
    // Signed-out users go to login with HOME as the tab and never reach the notifications screen.
    if (!_state.value.signedIn) {
      showLogin(CustomerTab.HOME)
      return
    }
    // Keep the earlier return target when the notifications screen is already open.
    val origin = _state.value.screen.takeUnless { it == CustomerScreen.NOTIFICATIONS }
      ?: _state.value.notificationReturnScreen
    _state.update { it.copy(notificationReturnScreen = origin, screen = CustomerScreen.NOTIFICATIONS, loading = false, error = null, message = null) }
    operate {
      val response = repository.alerts()
      _state.update { it.copy(notificationAlerts = response.alerts, unreadNotificationCount = response.unreadCount) }
      // Marking alerts as read is best effort; the unread count is only cleared on success.
      if (response.unreadCount > 0) runCatching { repository.readAllAlerts() }.onSuccess {
        _state.update { it.copy(unreadNotificationCount = 0) }
      }
    }
  }

  fun refreshNotifications() = operate {
    val response = repository.alerts()
    _state.update { it.copy(notificationAlerts = response.alerts, unreadNotificationCount = response.unreadCount) }
    // Leaves the current screen and return target untouched.
    if (response.unreadCount > 0) runCatching { repository.readAllAlerts() }.onSuccess {
      _state.update { it.copy(unreadNotificationCount = 0) }
    }
  }

  fun createSupportCase(orderId: String, category: String, resolution: String, description: String) = operate {
    val response = repository.createSupportCase(orderId, category, resolution, description)
    // The new case goes first, and any case already holding the same id is dropped rather than
    // shown twice.
    _state.update { current -> current.copy(supportCases = listOf(response.supportCase) + current.supportCases.filterNot { it.id == response.supportCase.id }, message = response.message) }
  }

  fun replySupportCase(caseId: String, message: String) = operate {
    val response = repository.replySupportCase(caseId, message)
    // Replaces the replied case in place and keeps list order; if its id is not in the list, the
    // list is unchanged.
    _state.update { current -> current.copy(supportCases = current.supportCases.map { if (it.id == response.supportCase.id) response.supportCase else it }, message = response.message) }
  }

  fun searchErrandPickup(query: String) = operate {
    val results = repository.geocodeErrandAddress(query)
    // A new search drops the selected pickup and its quote, so a quote never outlives the pickup
    // it was priced for.
    _state.update {
      // One result gives "1 pickup place suggestion."; three give "3 pickup place suggestions.".
      it.copy(
        errandPlaceSuggestions = results,
        errandPickup = null,
        errandQuote = null,
        message = results.size.let { count -> "$count pickup place suggestion${if (count == 1) "" else "s"}." },
      )
    }
  }

  fun selectErrandPickup(place: GeocodeResultDto) {
    _state.update {
      it.copy(
        errandPickup = place,
        errandPlaceSuggestions = emptyList(),
        errandQuote = null,
        message = "Pickup place selected.",
      )
    }
  }

  fun clearErrandPickup() {
    _state.update { it.copy(errandPickup = null, errandPlaceSuggestions = emptyList(), errandQuote = null) }
  }

  fun clearErrandQuote() {
    _state.update { it.copy(errandQuote = null) }
  }

  fun quoteErrand(delivery: CustomerAddressDto, budget: Double) = operate {
    // Throws before any repository call when no pickup is selected, because a quote needs both
    // ends.
    val pickup = _state.value.errandPickup ?: throw IllegalStateException("Search and select the pickup place first.")
    val response = repository.quoteErrand(pickup, delivery, budget)
    _state.update { it.copy(errandQuote = response.quote, message = "Estimated maximum total updated.") }
  }

}
