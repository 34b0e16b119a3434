/*
 * Drives the app through its visible text the way a customer would, on top of a compose test rule
 * whose clock it steps by hand. launch turns off the clock's auto-advance. From then on every
 * wait, click and typing step goes through waitUntil or settle. These advance the clock and idle
 * the main looper, so replies and animations reach the screen. The open helpers seed state through
 * the app's repository before launching, and after closes the activity.
 */
package app.garrerel.customer

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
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
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Drives the app from MainActivity's start, as a customer would. */
class AppDriver(private val compose: ComposeTestRule) : ExternalResource() {
    /**
     * Set by launch and closed in after; it stays null when a test never launches the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Read again on each access from the running test's application context.
     */
    val app: GarrerelCustomerApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Opens MainActivity. The test clock then moves only as waitUntil moves it, so a blinking
     * cursor or a running animation does not keep the test from idling.
     */
    fun launch(): ActivityScenario<MainActivity> {
        // Set before the activity starts, so no frame ever runs on the automatic clock.
        compose.mainClock.autoAdvance = false
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    override fun after() {
        scenario?.close()
    }

    fun grantLocation(latitude: Double?) {
        // Permissions are granted even when latitude is null; null only skips giving the device a
        // location.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (latitude == null) return
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Longitude is fixed at 121.59 for every simulated fix, and the fix is stamped with the
        // current time.
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 121.59
            time = System.currentTimeMillis()
        })
    }

    /**
     * Matches text or content description, exactly unless substring is true, so waitFor("Good",
     * substring = true) accepts a longer greeting.
     */
    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) = waitUntil("'$text' shows", timeout) {
        compose.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks text only, not content descriptions, and needs an exact match.
     */
    fun waitGone(text: String, timeout: Long = 10_000) =
        waitUntil("'$text' is gone", timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Lets running screen transitions finish, so the screen that is leaving is gone. */
    fun settle() {
        // Advances 400 ms of test time at once, then waits until composition and the main looper
        // are idle.
        compose.mainClock.advanceTimeBy(400)
        compose.waitForIdle()
    }

    /** Idles the main looper between checks, so replies from the stand-in reach the screen. */
    fun waitUntil(what: String, timeout: Long = 10_000, condition: () -> Boolean) {
        // Measured in real time, not test time, so the timeout still ends while the test clock is
        // stepped by hand.
        val end = System.currentTimeMillis() + timeout
        while (true) {
            // The test clock moves only with frames: let it follow real time, so delays in effects end.
            compose.mainClock.advanceTimeBy(20)
            compose.waitForIdle()
            if (condition()) return
            // Fails with the whole screen's text from screenText, to show what was there instead.
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting until $what; the screen shows:\n" + screenText())
            // Sleeping 20 ms of real time for each 20 ms of test time keeps the two clocks roughly
            // in step.
            Thread.sleep(20)
        }
    }

    fun click(text: String, substring: Boolean = false, last: Boolean = false) {
        // Settling first keeps a node from the leaving screen from being the one matched.
        settle()
        waitFor(text, substring)
        // In the merged tree a clickable row carries its children's text, so a row can be tapped
        // by its label here.
        val own = compose.onAllNodes((hasText(text, substring = substring) or hasContentDescription(text, substring = substring)) and hasClickAction())
        if (own.fetchSemanticsNodes().isEmpty()) {
            // A radio button or checkbox sits just before its label: tap that control.
            val label = compose.onAllNodes(hasText(text, substring = substring))[0].fetchSemanticsNode()
            val siblings = label.parent!!.children
            // Takes the nearest clickable sibling before the label: with siblings [radio, label,
            // price], tapping the label fires the radio's click.
            val control = siblings.take(siblings.indexOfFirst { it.id == label.id }).last { SemanticsActions.OnClick in it.config }
            // Invokes the control's click action itself, on the UI thread, rather than through a
            // node query.
            compose.runOnUiThread { control.config[SemanticsActions.OnClick].action!!.invoke() }
        } else {
            (if (last) own.onLast() else own[0]).performSemanticsAction(SemanticsActions.OnClick)
        }
        // Idles once after the click; results that take longer are left to the caller's next wait.
        compose.waitForIdle()
    }

    /** Sets the text of the field with this label or placeholder. */
    fun type(label: String, value: String) {
        waitFor(label)
        // Exactly one node must carry the label and accept text, or onNode fails;
        // performTextReplacement replaces any text already there.
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
        // Settles afterwards, so effects of the new text, such as a button becoming enabled, have
        // run.
        settle()
    }

    /**
     * Brings a lazy list's item with this text into composition, when a list holds it further
     * down. Called where a test needs it: scrolling runs the test clock by itself meanwhile.
     */
    fun scrollTo(text: String, substring: Boolean = false) {
        compose.waitForIdle()
        // Nothing is scrolled when the item is already composed.
        if (compose.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()) return
        // Only outer lists: a pager or a row inside a list is left where it is.
        val lists = compose.onAllNodes(hasScrollToNodeAction() and hasScrollToIndexAction() and !hasAnyAncestor(hasScrollToIndexAction()))
        // Scrolling needs frames, so the test clock runs by itself meanwhile.
        compose.mainClock.autoAdvance = true
        try {
            // Tries each outer list in turn; runCatching drops failures from lists that do not
            // hold the item, so an item found nowhere ends silently.
            repeat(lists.fetchSemanticsNodes().size) { index ->
                runCatching { lists[index].performScrollToNode(hasText(text, substring = substring) or hasContentDescription(text, substring = substring)) }
            }
        } finally {
            // Restored even when scrolling throws, so later waits keep stepping the clock by hand.
            compose.mainClock.autoAdvance = false
        }
    }

    /**
     * Lists the number of roots, then one line per unmerged node with its text followed by its
     * content description.
     */
    fun screenText() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().size.toString() + " roots\n" +
        compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().joinToString("\n") { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString() + it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.joinToString() }

    /** Opens the app and chooses the Lucban location by hand. */
    fun openLucban() {
        launch()
        // Taps the first exact "Choose" on the location screen, then waits for a merchant of that
        // location.
        click("Choose")
        waitFor("Kusina ni Aling Rosa")
    }

    /**
     * Registers a customer at Lucban and places one order of Pancit Canton through the app's own
     * repository, as an earlier session would have, then opens the app signed in.
     */
    fun openWithAnOrder(): String = runBlocking {
        val repository = app.repository
        // Saves the tnt-lucban location so the app starts there; first throws when no location has
        // that id.
        repository.saveLocation(repository.locations().first { it.id == "tnt-lucban" })
        // The password and its confirmation match; secret123 is the password the tests later sign
        // in and delete with.
        repository.register("tnt-lucban", "Ana Santos", "09170000001", "ana@example.com", "secret123", "secret123", "Test device")
        val merchant = repository.merchant("tnt-lucban", "m-rosa")
        // Adds the second item of the first category, with no options and quantity 2.
        repository.addToCart(merchant, merchant.categories[0].items[1], emptySet(), 2)
        // Pays cash to the address at latitude 14.1136, longitude 121.5573.
        val order = repository.checkout("12 Rizal St, Lucban", 14.1136, 121.5573, null, "cash", null).order
        launch()
        waitFor("Kusina ni Aling Rosa")
        // The order's reference is the value runBlocking returns.
        order.reference
    }

    /** Registers a customer at Lucban through the app's own repository, then opens the app signed in. */
    fun openSignedIn() = runBlocking {
        val repository = app.repository
        repository.saveLocation(repository.locations().first { it.id == "tnt-lucban" })
        repository.register("tnt-lucban", "Ana Santos", "09170000001", "ana@example.com", "secret123", "secret123", "Test device")
        launch()
        waitFor("Kusina ni Aling Rosa")
    }

    /** Opens the merchant (when given) and adds one of the item with its preselected options. */
    fun addToCart(merchant: String?, item: String) {
        if (merchant != null) click(merchant, last = true)
        click(item)
        scrollTo("Add to cart")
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
        // The form must hold exactly one toggleable control, which is ticked before submitting.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        // Tapped without settling first, since type has already settled after the last field.
        compose.onNode(hasText("Create account") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // Matches the start of the welcome message, whose full text also names the location and
        // the customer.
        waitFor("Welcome to", substring = true)
    }
}
