/*
 * Checks, as plain JUnit with no Android runtime, the update rules: which download URLs are
 * accepted, when a policy is required or available, when a required update may block the app, and
 * how long a snooze lasts.
 */
package app.garrerel.customer

import app.garrerel.customer.updates.UpdatePolicy
import app.garrerel.customer.updates.mayBlockForUpdate
import app.garrerel.customer.updates.trustedUpdateUrl
import app.garrerel.customer.updates.updateSnoozed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The checks that the update feed and the update prompts rest on. */
class UpdateRulesTest {
    private val base = "http://127.0.0.1:8080/api/v1/"

    @Test
    fun onlyAnHttpsApkOnTheApiHostAndPortIsTrusted() {
        // The base is plain http, yet the accepted URL is https on the same host and port, so the
        // scheme is not taken from the base; each case below breaks one condition.
        assertTrue(trustedUpdateUrl("https://127.0.0.1:8080/downloads/app-1.7.0.apk", base, "customer", 38))
        assertFalse(trustedUpdateUrl("http://127.0.0.1:8080/downloads/app.apk", base, "customer", 38))
        assertFalse(trustedUpdateUrl("https://evil.example:8080/downloads/app.apk", base, "customer", 38))
        assertFalse(trustedUpdateUrl("https://127.0.0.1:9090/downloads/app.apk", base, "customer", 38))
        assertFalse(trustedUpdateUrl("https://127.0.0.1:8080/downloads/app.zip", base, "customer", 38))
        assertFalse(trustedUpdateUrl("https://127.0.0.1:8080/downloads/app.apk", base, "merchant", 38))
    }

    @Test
    fun aRequiredUpdateBlocksOnlyWithAReadySessionAndNoActiveWorkAndASnoozeLastsADay() {
        val policy = UpdatePolicy(38, 38, "1.7.0", "", "https://x/downloads/a.apk")
        assertTrue(policy.required(37))
        assertFalse(policy.copy(enabled = false).available(37))
        assertTrue(mayBlockForUpdate(required = true, sessionReady = true, activeActivity = false, busy = false))
        assertFalse(mayBlockForUpdate(required = true, sessionReady = true, activeActivity = true, busy = false))
        assertFalse(mayBlockForUpdate(required = true, sessionReady = true, activeActivity = false, busy = true))
        // A day is 86,400,000 ms: 86,399,999 ms after the snooze still counts, exactly one day
        // later does not.
        assertTrue(updateSnoozed(38, 38, 1_000, 1_000 + 86_399_999))
        assertFalse(updateSnoozed(38, 38, 1_000, 1_000 + 86_400_000))
        // When the two version codes differ, the snooze does not hold even one second later.
        assertEquals(false, updateSnoozed(39, 38, 1_000, 2_000))
    }
}
