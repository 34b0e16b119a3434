/*
 * Every screen the customer view model can show; navigateBack maps each one to its parent.
 */
package app.garrerel.customer.ui

enum class CustomerScreen {
    HOME,
    STORES,
    MERCHANT,
    ERRAND,
    CART,
    ORDERS,
    ORDER,
    NOTIFICATIONS,
    ACCOUNT,
    MENU_PROFILE,
    MENU_ADDRESSES,
    MENU_SECURITY,
    MENU_COUPONS,
    SUPPORT,
    AUTH,
}
