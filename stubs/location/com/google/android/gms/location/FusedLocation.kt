// Stand-in for the Google Play services location API that the app calls. The fused provider needs
// the Play services host app, which cannot be had here; this answers from Android's own
// LocationManager (the newest last known fix of its providers), so Robolectric's shadows can
// supply the position. Only the members the app calls are here.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    /**
     * The priority argument is ignored here; the Play services client uses it to weigh accuracy
     * against power when getting a fix.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        if (token.isCancellationRequested) return Tasks.forCanceled()
        val manager = context.getSystemService(LocationManager::class.java)
            ?: return Tasks.forException(IllegalStateException("No location service"))
        val newest = manager.getProviders(true)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
        return Tasks.forResult(newest)
    }
}
