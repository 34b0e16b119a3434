package app.garrerel.customer.ui

import app.garrerel.customer.data.CustomerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CustomerViewModel(
    private val repository: CustomerRepository,
    private val mutableState: MutableStateFlow<CustomerUiState>,
) {
    suspend fun searchErrandPickup(query: String) {
        // The trimmed length is checked, so a short query padded with spaces still throws, and no
        // geocode call is made.
        require(query.trim().length >= 3) { "Enter at least 3 characters to search for a store or pickup place." }

        val results = repository.geocode(query)
        // A new search clears the chosen pickup and quote from the earlier results; the message is
        // set only when nothing matched.
        mutableState.update {
            it.copy(
                searchedPickupResults = results,
                selectedPickup = null,
                errandQuote = null,
                message = if (results.isEmpty()) "No matching pickup places found. Try a more complete address." else null,
            )
        }
    }

}
