/*
 * Decides whether an update is offered or forced, whether it may block the screen, and whether its
 * download link stays on the API host.
 */
package app.garrerel.customer.updates

import java.net.URI

data class UpdatePolicy(val latestCode: Int, val minimumCode: Int, val version: String, val notes: String, val downloadUrl: String, val enabled: Boolean = true) {
    fun available(current: Int) = enabled && latestCode > current
    /**
     * Forcing needs the update to be available, so a disabled policy, or a latestCode at or below
     * current, never forces an update, whatever minimumCode says.
     */
    fun required(current: Int) = available(current) && minimumCode > current
}

fun trustedUpdateUrl(url: String, apiBase: String, app: String, code: Int): Boolean = runCatching {
    val download = URI(url); val api = URI(apiBase)
    // Ports must match exactly, so a link and base that both omit the port (-1) pass; any parse
    // error becomes false.
    if (app !in setOf("customer", "rider") || download.scheme != "https" || download.host == null || !download.host.equals(api.host, true) || download.port != api.port || download.userInfo != null || download.fragment != null) return false
    // Customer links allow any single apk filename; rider links must name this exact code.
    when (app) {
        "customer" -> download.path.matches(Regex("/downloads/[A-Za-z0-9._-]+\\.apk"))
        else -> download.path == "/api/v1/mobile-updates/rider/download/$code"
    }
}.getOrDefault(false)

fun mayBlockForUpdate(required: Boolean, sessionReady: Boolean, activeActivity: Boolean, busy: Boolean): Boolean = required && sessionReady && !activeActivity && !busy
// A dismissed update stays snoozed for one day.
fun updateSnoozed(code: Int, dismissedCode: Int, dismissedAt: Long, now: Long): Boolean = code == dismissedCode && now - dismissedAt in 0 until 86_400_000
