/*
 * Keeps the signed-in user's push token registered with the app repository and removes it at
 * sign-out. registerCurrent asks the push library for the token and passes it to register, which
 * sends it with the device name on a background scope. unregisterCurrent reads the token first,
 * deletes it on the server, and then deletes it locally. Each push-library and repository call is
 * wrapped in runCatching, so failures are dropped instead of thrown.
 */
package app.garrerel.customer.notifications

import android.content.Context
import android.os.Build
import app.garrerel.customer.GarrerelCustomerApplication
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object CustomerPushTokenSync {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later registrations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun registerCurrent(context: Context) {
        val app = context.applicationContext as? GarrerelCustomerApplication ?: return
        if (!app.repository.isSignedIn) return

        // The push library may be unavailable; that must not fail the sign-in that called this.
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> register(context, token) }
        }
    }

    fun register(context: Context, token: String) {
        val app = context.applicationContext as? GarrerelCustomerApplication ?: return
        // The sign-in check is repeated here because the token listener can call this later, after
        // the session has changed.
        if (!app.repository.isSignedIn || token.isBlank()) return

        scope.launch {
            runCatching {
                app.repository.registerDeviceToken(token, deviceName(), "1.6.8")
            }
        }
    }

    suspend fun unregisterCurrent(context: Context) {
        val app = context.applicationContext as? GarrerelCustomerApplication ?: return
        // Read before the deleteToken call below; after it there would be no token left to remove
        // on the server.
        val token = currentToken()
        // The server-side delete needs a session, but the local token is deleted either way.
        if (app.repository.isSignedIn && !token.isNullOrBlank()) {
            runCatching { app.repository.deleteDeviceToken(token) }
        }
        runCatching { FirebaseMessaging.getInstance().deleteToken() }
    }

    /**
     * Resumes with null when getInstance throws or the task fails; isActive stops a resume after
     * cancellation.
     */
    private suspend fun currentToken(): String? =
        suspendCancellableCoroutine { continuation ->
            runCatching { FirebaseMessaging.getInstance().token }.onFailure { continuation.resume(null) }.getOrNull()
                ?.addOnCompleteListener { task ->
                    if (continuation.isActive) {
                        continuation.resume(if (task.isSuccessful) task.result else null)
                    }
                }
        }

    /**
     * Trim handles an empty manufacturer or model, and the result is capped at 120 characters.
     */
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
        .trim()
        .take(120)
}
