/*
 * Small API bodies: a plain message, an error body, location and cancel requests, alerts with an
 * unread count defaulting to zero, and a device token to remove.
 */
package app.garrerel.customer.data

data class ApiMessage(val message: String)

/**
 * A failed request's body: a message and, for validation failures, the messages per field.
 */
data class ApiError(
    val message: String? = null,
    val errors: Map<String, List<String>>? = null,
)

data class LocationRequest(val latitude: Double, val longitude: Double)

data class CancelRequest(val reason: String)

data class AlertsResponse(
    val alerts: List<CustomerAlertDto> = emptyList(),
    val unreadCount: Int = 0,
)

data class DeleteDeviceTokenRequest(val token: String)
