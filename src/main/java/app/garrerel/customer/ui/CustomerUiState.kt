/*
 * Holds the whole customer-app screen state as one immutable value: navigation, location,
 * browsing, cart, orders, alerts and status flags. The cart totals are getters recomputed from the
 * cart on each read, so they always match the cart list.
 */
package app.garrerel.customer.ui

import app.garrerel.customer.data.CartLine
import app.garrerel.customer.data.CustomerAlertDto
import app.garrerel.customer.data.CustomerOrderDto
import app.garrerel.customer.data.ErrandQuoteDto
import app.garrerel.customer.data.GeocodeResultDto
import app.garrerel.customer.data.MerchantDetailDto
import app.garrerel.customer.data.OperatorLocation
import app.garrerel.customer.data.QuoteDto
import app.garrerel.customer.data.StorefrontDto
import app.garrerel.customer.data.SupportCaseDto
import app.garrerel.customer.data.WorkspaceResponse

/**
 * The defaults form the launch state, with starting true and nothing loaded. The returnAfterAuth,
 * orderReturnScreen and notificationReturnScreen fields store where navigation returns to.
 */
data class CustomerUiState(
    val starting: Boolean = true,
    val selectedLocation: OperatorLocation? = null,
    val locations: List<OperatorLocation> = emptyList(),
    val isLoadingLocations: Boolean = false,
    val isDetecting: Boolean = false,
    val signedIn: Boolean = false,
    val screen: CustomerScreen = CustomerScreen.HOME,
    val tab: CustomerTab = CustomerTab.HOME,
    val authMode: CustomerAuthMode = CustomerAuthMode.LOGIN,
    val returnAfterAuth: CustomerTab = CustomerTab.HOME,
    val storefront: StorefrontDto? = null,
    val selectedMerchant: MerchantDetailDto? = null,
    val errandPickupResults: List<GeocodeResultDto> = emptyList(),
    val errandPickup: GeocodeResultDto? = null,
    val errandQuote: ErrandQuoteDto? = null,
    val cart: List<CartLine> = emptyList(),
    val quote: QuoteDto? = null,
    val workspace: WorkspaceResponse? = null,
    val orders: List<CustomerOrderDto> = emptyList(),
    val alerts: List<CustomerAlertDto> = emptyList(),
    val selectedOrder: CustomerOrderDto? = null,
    val orderReturnScreen: CustomerScreen = CustomerScreen.ORDERS,
    val notificationReturnScreen: CustomerScreen = CustomerScreen.HOME,
    val supportCases: List<SupportCaseDto> = emptyList(),
    val search: String = "",
    val alertCount: Int = 0,
    val currentLatitude: Double? = null,
    val currentLongitude: Double? = null,
    val latestSavedAddressId: Long? = null,
    val busy: Boolean = false,
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null
) {
    // Counts items, not lines: quantities 2 and 3 give 5, and an empty cart gives 0.
    val cartCount: Int get() = cart.sumOf { it.quantity }
    // Sums line totals as Long centavos, so 15000 plus 2500 gives 17500. An empty cart gives 0.
    val cartTotalCentavos: Long get() = cart.sumOf { it.lineTotalCentavos }
    // Reflects only isLoadingLocations; the loading and busy flags do not change it.
    val isLoading: Boolean get() = isLoadingLocations
}
