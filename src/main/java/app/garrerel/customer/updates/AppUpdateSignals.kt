/*
 * A shared flow whose emissions make the update view model run a forced check.
 */
package app.garrerel.customer.updates

import kotlinx.coroutines.flow.MutableSharedFlow

internal object AppUpdateSignals {
    val required = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
