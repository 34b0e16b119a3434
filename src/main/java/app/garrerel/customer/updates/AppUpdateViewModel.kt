/*
 * Asks the backend for the customer app's update policy and publishes the result as a StateFlow of
 * AppUpdateState. check, download and the signal collector all start their work through one shared
 * Job, so only one fetch runs at a time. check also limits how often it runs by elapsed time.
 * fetch makes the network call on IO, checks the size, the app and the version fields, and returns
 * an UpdatePolicy or null. dismiss saves a snooze in shared preferences, and later checks read it
 * back.
 */
package app.garrerel.customer.updates

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.garrerel.customer.GarrerelCustomerApplication
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class AppUpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    private val apiBase = GarrerelCustomerApplication.apiBaseUrl(application)
    /**
     * Redirects are not followed, so a 3xx reply fails isSuccessful in fetch and counts as a
     * failed check.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val mutable = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutable.asStateFlow()
    /**
     * The single job shared by check and download; a call made while it is active is dropped.
     */
    private var work: Job? = null
    /**
     * Monotonic time when the last check job started; 0 means no check yet, which skips the
     * interval test.
     */
    private var lastAttempt = 0L
    // One minute between retries until a check succeeds
    private var interval = 60_000L

    init {
        viewModelScope.launch {
            // Each signal forces a check that ignores the interval but still yields to a running
            // job.
            AppUpdateSignals.required.collect { check(force = true) }
        }
    }

    fun check(force: Boolean = false, manual: Boolean = false) {
        // The manual flag is set before the guards, so it sticks even when no new check starts.
        if (manual) mutable.value = mutable.value.copy(manual = true)
        if (work?.isActive == true) return
        val current = SystemClock.elapsedRealtime()
        // Example: with lastAttempt 10,000 and interval 60,000, a call at 50,000 returns here and
        // a call at 70,000 proceeds.
        if (!force && lastAttempt > 0 && current - lastAttempt < interval) return
        work = viewModelScope.launch {
            lastAttempt = SystemClock.elapsedRealtime()
            mutable.value = mutable.value.copy(loading = true, message = null)
            // CancellationException is rethrown below, so scope cancellation ends the job instead
            // of showing the failure message.
            try {
                val policy = fetch()
                // Six hours between checks after a successful one
                interval = 21_600_000L
                mutable.value = mutable.value.copy(
                    policy = policy,
                    loading = false,
                    message = when {
                        policy == null -> "Update information is not available right now. You can keep using the app."
                        !policy.available(37) -> "Your app is up to date. Version 1.6.8."
                        else -> null
                    },
                    snoozed = policy?.let { updateSnoozed(it.latestCode, preferences.getInt("dismissed_code", -1), preferences.getLong("dismissed_at", 0), System.currentTimeMillis()) } == true
                )
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                interval = 60_000L
                mutable.value = mutable.value.copy(loading = false, message = "Couldn't check for updates. Check your connection and try again.")
            }
        }
    }

    fun review() { mutable.value = mutable.value.copy(manual = true) }
    fun dismiss() {
        val policy = mutable.value.policy
        // Only a policy for which required(37) is false is saved to preferences, but snoozed is
        // set in state either way until the next check recomputes it.
        if (policy != null && !policy.required(37)) {
            preferences.edit()
                .putInt("dismissed_code", policy.latestCode)
                .putLong("dismissed_at", System.currentTimeMillis())
                .apply()
        }
        mutable.value = mutable.value.copy(manual = false, snoozed = true, message = null)
    }

    /**
     * Fetches the policy again instead of reusing the cached one, and passes its downloadUrl to
     * open only when available(37) is true. It does not touch lastAttempt or interval.
     */
    fun download(open: (String) -> Unit) {
        if (work?.isActive == true) return
        work = viewModelScope.launch {
            mutable.value = mutable.value.copy(loading = true, message = null)
            try {
                val policy = fetch()
                mutable.value = mutable.value.copy(policy = policy, loading = false)
                if (policy?.available(37) == true) {
                    open(policy.downloadUrl)
                } else {
                    mutable.value = mutable.value.copy(message = "No update is currently needed.")
                }
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                mutable.value = mutable.value.copy(loading = false, message = "Couldn't open the official update. Check your connection and try again.")
            }
        }
    }

    /**
     * Every invalid response throws, and callers turn that into a message; null means the server
     * has checks switched off or no update available.
     */
    private suspend fun fetch(): UpdatePolicy? = withContext(Dispatchers.IO) {
        val response = client.newCall(Request.Builder().url(apiBase + "mobile-updates/customer").header("Accept", "application/json").build()).execute()
        response.use { current ->
            if (!current.isSuccessful) error("Update check unavailable")
            val body = requireNotNull(current.body).source()
            // Reject responses larger than 64 KiB
            body.request(65537)
            if (body.buffer.size > 65536) error("Invalid update response")
            // Malformed JSON or a root that is not an object also throws here.
            val root = JsonParser.parseString(body.readUtf8()).asJsonObject
            if (root["app"]?.asString != "customer") error("Wrong app")
            if (root["available"]?.asBoolean != true || root["checks_enabled"]?.asBoolean != true) return@use null
            val latestCode = root["latest_version_code"].asInt
            val minimumCode = root["minimum_version_code"].asInt
            // Example: latest 120 with minimum 100 passes, but minimum 130 fails because it
            // exceeds latest.
            if (latestCode !in 1..2_100_000_000 || minimumCode !in 0..latestCode) error("Invalid version range")
            val latestName = root["latest_version_name"].asString
            val notes = root["notes"]?.asString.orEmpty()
            val downloadUrl = root["download_url"].asString
            // The name must be 1 to 40 characters, and the notes may be empty but no longer than
            // 1,000.
            if (latestName.length !in 1..40 || notes.length > 1_000 || !trustedUpdateUrl(downloadUrl, apiBase, "customer", latestCode)) error("Check failed.")
            UpdatePolicy(latestCode, minimumCode, latestName, notes, downloadUrl)
        }
    }
}
