package app.garrerel.customer

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Drives the app from MainActivity's start, as a customer would. */
class AppDriver(private val compose: ComposeTestRule) : ExternalResource() {
    private var scenario: ActivityScenario<MainActivity>? = null

    val app: GarrerelCustomerApplication get() = ApplicationProvider.getApplicationContext()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    override fun after() {
        scenario?.close()
    }

    fun grantLocation(latitude: Double?) {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (latitude == null) return
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 121.59
            time = System.currentTimeMillis()
        })
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        waitUntil("'$text' shows", timeout) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String, timeout: Long = 10_000) =
        waitUntil("'$text' is gone", timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Idles the main looper between checks, so replies from the stand-in reach the screen. */
    fun waitUntil(what: String, timeout: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting until $what; activity " + scenario?.state + "; the screen shows:\n" + compose.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n") { it.config.toString() } + screenText())
            Thread.sleep(20)
        }
    }

    fun click(text: String, substring: Boolean = false, last: Boolean = false) {
        waitFor(text, substring)
        val nodes = compose.onAllNodes(hasText(text, substring = substring) and hasClickAction())
        (if (last) nodes.onLast() else nodes[0]).performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNodeWithText(label).performTextInput(value)
        compose.waitForIdle()
    }

    private fun screenText() = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().joinToString("\n") { it.config.toString() }

    /** Opens the app and chooses the Lucban location by hand. */
    fun openLucban() {
        launch()
        click("Choose")
        waitFor("Kusina ni Aling Rosa")
    }

    /** Registers a new customer through the sign-in screen; the shell must show the home screen. */
    fun register(name: String = "Ana Santos", phone: String = "09170000001", email: String = "ana@example.com", password: String = "secret123") {
        click("Sign in")
        click("Need an account? Register")
        type("Full name", name)
        type("Mobile number", phone)
        type("Email", email)
        type("Password", password)
        type("Confirm password", password)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNode(hasText("Create account") and hasClickAction()).performScrollTo().performClick()
        waitFor("Welcome to", substring = true)
    }
}
