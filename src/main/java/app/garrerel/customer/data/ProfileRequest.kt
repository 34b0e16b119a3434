/*
 * Pairs a required name with a required phone string, neither nullable.
 */
package app.garrerel.customer.data

data class ProfileRequest(val name: String, val phone: String)
