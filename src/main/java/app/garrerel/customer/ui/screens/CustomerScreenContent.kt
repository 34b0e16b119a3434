/*
 * Picks the page composable for a given CustomerScreen and connects that page's callbacks to
 * CustomerViewModel methods or to lambdas supplied by the host. Every page reads from one
 * CustomerUiState snapshot held by the instance. User actions flow back through the view model,
 * which is expected to produce new state and a new screen value for the next render. Location
 * changes, address saving, the privacy page and account deletion stay with the host lambdas rather
 * than the view model.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import app.garrerel.customer.ui.CustomerScreen
import app.garrerel.customer.ui.CustomerTab
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.CustomerViewModel

/**
 * The state is a private constructor value, so an instance renders only the snapshot it was built
 * with; showing updated state needs a new instance with the new snapshot.
 */
internal class CustomerScreenContent(
    private val state: CustomerUiState,
    private val viewModel: CustomerViewModel,
    private val onChangeLocation: () -> Unit,
    private val onSaveAddress: (label: String, line1: String, line2: String, lat: Double, lon: Double) -> Unit,
    private val onOpenPrivacy: () -> Unit,
    private val onOpenAccountDeletion: () -> Unit
) {
        // Renders the page for the screen currently shown by the shell's animated content.
        @Composable
        operator fun invoke(
            animatedContentScope: AnimatedContentScope,
            screen: CustomerScreen
        ) {
            // Each branch calls exactly one page composable, and the arguments are passed by
            // position, so their order must match each page's parameter list.
            when (screen) {
                CustomerScreen.HOME -> {
                    // A missing workspace or customer passes a null name, while a missing location
                    // turns into an empty label instead of null.
                    CustomerHomeScreen(
                        state.storefront,
                        state.workspace?.customer?.name,
                        state.selectedLocation?.locationLabel ?: "",
                        state.signedIn,
                        state.alertCount,
                        state.search,
                        viewModel::loadStorefront,
                        viewModel::openMerchant,
                        viewModel::openErrand,
                        {
                            // HOME is passed so the login flow knows which tab to go back to; AUTH
                            // later reads that value from state.returnAfterAuth.
                            viewModel.showLogin(CustomerTab.HOME)
                        },
                        viewModel::openNotifications,
                        {
                            // The orders shortcut switches tabs instead of opening a screen
                            // directly, unlike the stores shortcut below, which calls openStores.
                            viewModel.chooseTab(CustomerTab.ORDERS)
                        },
                        {
                            viewModel.openStores()
                        },
                        onChangeLocation
                    )
                }

                // The store list reuses the home page's storefront, search state and
                // loadStorefront callback, and opens merchants the same way.
                CustomerScreen.STORES -> {
                    CustomerStoresScreen(
                        state.storefront,
                        state.search,
                        viewModel::loadStorefront,
                        viewModel::openMerchant
                    )
                }

                // The merchant page shows cartCount as a badge value, and its cart action switches
                // to the CART tab rather than opening a screen.
                CustomerScreen.MERCHANT -> {
                    CustomerMerchantScreen(
                        state.selectedMerchant,
                        state.cartCount,
                        viewModel::addToCart,
                        {
                            viewModel.chooseTab(CustomerTab.CART)
                        }
                    )
                }

                // Errand pickup search, selection and clearing, along with quoting and checkout,
                // all go to separate view model calls.
                CustomerScreen.ERRAND -> {
                    // The whole state is passed; new addresses go through the host's onSaveAddress.
                    CustomerErrandScreen(
                        state,
                        viewModel::searchErrandPickup,
                        viewModel::selectErrandPickup,
                        viewModel::clearErrandPickup,
                        viewModel::clearErrandQuote,
                        viewModel::quoteErrand,
                        viewModel::checkoutErrand,
                        onSaveAddress
                    )
                }

                // Unlike most pages, the cart receives the whole state, along with its quote and
                // checkout callbacks and the host's address saver.
                CustomerScreen.CART -> {
                    CustomerCartScreen(
                        state,
                        {
                            // CART is passed here so that a sign-in started from the cart goes
                            // back to the cart tab.
                            viewModel.showLogin(CustomerTab.CART)
                        },
                        viewModel::updateQuantity,
                        viewModel::removeCartLine,
                        viewModel::clearCart,
                        {
                            // Reopen the merchant of the first cart line, or fall back to the store list.
                            val merchantId = state.cart.firstOrNull()?.merchantId
                            // An empty cart leaves merchantId null and goes straight to the store
                            // list. Only the first cart line's merchant is used.
                            if (merchantId == null) viewModel.openStores() else viewModel.openMerchant(merchantId)
                        },
                        viewModel::quote,
                        viewModel::checkout,
                        onSaveAddress
                    )
                }

                // Both this list and the notifications page open an order through openOrder, which
                // leads to the ORDER detail screen.
                CustomerScreen.ORDERS -> {
                    CustomerOrdersScreen(
                        state.orders,
                        viewModel::openOrder
                    )
                }

                // The detail page gets busy and error directly, so it can show progress and
                // failures for its cancel and rate actions.
                CustomerScreen.ORDER -> {
                    CustomerOrderDetailScreen(
                        state.selectedOrder,
                        viewModel::cancelOrder,
                        viewModel::rateOrder,
                        viewModel::rateMerchantOrder,
                        state.busy,
                        state.error
                    )
                }

                CustomerScreen.NOTIFICATIONS -> {
                    CustomerNotificationsScreen(
                        state.alerts,
                        viewModel::openOrder,
                        viewModel::refreshNotifications
                    )
                }

                // The four menu lambdas each open one MENU_ screen through openAccountPage.
                // onOpenAccountDeletion goes to the host, while deleteAccount is a separate view
                // model call.
                CustomerScreen.ACCOUNT -> {
                    CustomerAccountScreen(
                        state,
                        {
                            viewModel.openAccountPage(CustomerScreen.MENU_PROFILE)
                        },
                        {
                            viewModel.openAccountPage(CustomerScreen.MENU_ADDRESSES)
                        },
                        {
                            viewModel.openAccountPage(CustomerScreen.MENU_SECURITY)
                        },
                        {
                            viewModel.openAccountPage(CustomerScreen.MENU_COUPONS)
                        },
                        viewModel::logout,
                        onOpenPrivacy,
                        onOpenAccountDeletion,
                        viewModel::deleteAccount,
                        viewModel::openNotifications,
                        viewModel::openSupport,
                        onChangeLocation
                    )
                }

                // Profile edits go straight to the view model, unlike address saving on the next
                // page.
                CustomerScreen.MENU_PROFILE -> {
                    CustomerProfileScreen(
                        state,
                        viewModel::updateProfile
                    )
                }

                // New addresses use the same host onSaveAddress as the errand and cart pages,
                // while deletion goes to the view model.
                CustomerScreen.MENU_ADDRESSES -> {
                    CustomerAddressesScreen(
                        state,
                        onSaveAddress,
                        viewModel::deleteAddress
                    )
                }

                // This is the only page here that gets no state, just the password change
                // callback.
                CustomerScreen.MENU_SECURITY -> {
                    CustomerSecurityScreen(
                        viewModel::changePassword
                    )
                }

                CustomerScreen.MENU_COUPONS -> {
                    CustomerCouponsScreen(
                        state
                    )
                }

                // Support receives the order list along with its cases, and separate callbacks to
                // create a case and to reply to one.
                CustomerScreen.SUPPORT -> {
                    CustomerSupportScreen(
                        state.supportCases,
                        state.orders,
                        viewModel::createSupportCase,
                        viewModel::replySupportCase
                    )
                }

                // This uses the location's name, while the home page uses its locationLabel;
                // either way a missing location becomes an empty string.
                CustomerScreen.AUTH -> {
                    CustomerAuthScreen(
                        state.authMode,
                        state.selectedLocation?.name ?: "",
                        viewModel::login,
                        viewModel::register,
                        {
                            // The lambda reads returnAfterAuth from this instance's snapshot when
                            // it runs, so switching back to login keeps the tab that first asked
                            // for sign-in.
                            viewModel.showLogin(state.returnAfterAuth)
                        },
                        viewModel::showRegistration,
                        onOpenPrivacy
                    )
                }
            }
        }
}
