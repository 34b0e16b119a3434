/*
 * Picks whether the auth screen shows the sign-in form or the registration form.
 */
package app.garrerel.customer.ui

enum class CustomerAuthMode { LOGIN, REGISTER }
