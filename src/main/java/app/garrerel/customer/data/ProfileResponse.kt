/*
 * Bundles a message string with a CustomerDto into one value.
 */
package app.garrerel.customer.data

data class ProfileResponse(val message: String, val customer: CustomerDto)
