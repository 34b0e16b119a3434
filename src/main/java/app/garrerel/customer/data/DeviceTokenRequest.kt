/*
 * Wraps a token string with an optional device name and app version.
 */
package app.garrerel.customer.data

data class DeviceTokenRequest(
    val token: String,
    val deviceName: String? = null,
    val appVersion: String? = null,
)
