/*
 * Login body for customer/login, naming the tenant, identifier, password and device.
 */
package app.garrerel.customer.data

data class CustomerLoginRequest(
    val tenantId: String,
    val identifier: String,
    val password: String,
    val deviceName: String,
)
