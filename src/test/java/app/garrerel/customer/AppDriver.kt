package app.garrerel.customer

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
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

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) = waitUntil("'$text' shows", timeout) {
        compose.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String, timeout: Long = 10_000) =
        waitUntil("'$text' is gone", timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Idles the main looper between checks, so replies from the stand-in reach the screen. */
    fun waitUntil(what: String, timeout: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            // The test clock moves only with frames: let it follow real time, so delays in effects end.
            compose.mainClock.advanceTimeBy(20)
            compose.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting until $what; the screen shows:\n" + screenText())
            Thread.sleep(20)
        }
    }

    fun click(text: String, substring: Boolean = false, last: Boolean = false) {
        scrollTo(text, substring)
        waitFor(text, substring)
        val own = compose.onAllNodes((hasText(text, substring = substring) or hasContentDescription(text, substring = substring)) and hasClickAction())
        if (own.fetchSemanticsNodes().isEmpty()) {
            // A radio button or checkbox sits just before its label: tap that control.
            val label = compose.onAllNodes(hasText(text, substring = substring))[0].fetchSemanticsNode()
            val siblings = label.parent!!.children
            val control = siblings.take(siblings.indexOfFirst { it.id == label.id }).last { SemanticsActions.OnClick in it.config }
            compose.runOnUiThread { control.config[SemanticsActions.OnClick].action!!.invoke() }
        } else {
            val node = if (last) own.onLast() else own[0]
            runCatching { node.performScrollTo() }
            node.performSemanticsAction(SemanticsActions.OnClick)
        }
        compose.waitForIdle()
    }

    /** Sets the text of the field with this label or placeholder. */
    fun type(label: String, value: String) {
        scrollTo(label)
        waitFor(label)
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
        compose.waitForIdle()
    }

    /** Brings a lazy list's item with this text into composition, when a list holds it further down. */
    fun scrollTo(text: String, substring: Boolean = false) {
        compose.waitForIdle()
        if (compose.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()) return
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        repeat(lists.fetchSemanticsNodes().size) { index ->
            runCatching { lists[index].performScrollToNode(hasText(text, substring = substring) or hasContentDescription(text, substring = substring)) }
        }
    }

    fun screenText() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().size.toString() + " roots\n" +
        compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().joinToString("\n") { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString() + it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.joinToString() }

    /** Opens the app and chooses the Lucban location by hand. */
    fun openLucban() {
        launch()
        click("Choose")
        waitFor("Kusina ni Aling Rosa")
    }

    /** Opens the merchant (when given) and adds one of the item with its preselected options. */
    fun addToCart(merchant: String?, item: String) {
        if (merchant != null) click(merchant, last = true)
        click(item)
        click("Add to cart")
        waitFor("$item added to your cart.")
    }

    /** Registers a new customer through the sign-in screen; the shell must show the home screen. */
    fun register(name: String = "Ana Santos", phone: String = "09170000001", email: String = "ana@example.com", password: String = "secret123", fromSignIn: Boolean = true) {
        if (fromSignIn) {
            click("Sign in")
            click("Need an account? Register")
        }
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
