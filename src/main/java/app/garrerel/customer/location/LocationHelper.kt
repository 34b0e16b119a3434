/*
 * Reports whether fine or coarse location access is granted, and takes one current location fix as
 * a suspend call. current checks the permission first, then resolves to null when it is missing or
 * the lookup fails.
 */
package app.garrerel.customer.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object LocationHelper {
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    suspend fun current(context: Context): Location? = suspendCancellableCoroutine { continuation ->
        if (!hasPermission(context)) {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }

        val cancellationSource = CancellationTokenSource()

        // Cancelling the calling coroutine cancels the token, which stops the pending location
        // request.
        continuation.invokeOnCancellation { cancellationSource.cancel() }

        val provider = LocationServices.getFusedLocationProviderClient(context)

        // Each listener checks isActive first, because a coroutine that was already cancelled must
        // not be resumed.
        provider
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationSource.token)
            .addOnSuccessListener { location ->
                if (continuation.isActive) continuation.resume(location)
            }
            .addOnFailureListener {
                // A failure resolves to null rather than throwing, so callers see the same null as
                // for a missing permission.
                if (continuation.isActive) continuation.resume(null)
            }
    }
}
