/*
 * Tabs the customer can choose; screenForTab in the view model maps each tab to one default
 * screen.
 */
package app.garrerel.customer.ui

enum class CustomerTab { HOME, STORES, CART, ORDERS, ACCOUNT }
