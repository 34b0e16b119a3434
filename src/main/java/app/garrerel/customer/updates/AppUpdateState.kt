/*
 * Immutable snapshot of the update screen state, replaced through copy on every change.
 */
package app.garrerel.customer.updates

internal data class AppUpdateState(
    val policy: UpdatePolicy? = null,
    val loading: Boolean = false,
    val manual: Boolean = false,
    val message: String? = null,
    val snoozed: Boolean = false
)
