/*
 * Runs end-to-end Robolectric tests of the account menu: profile, saved places, password, coupons,
 * account deletion and app updates. Each test seeds a signed-in session, or a placed order,
 * through AppDriver. It then taps through the screens by their visible text and waits for replies
 * to show. Rule order 0 wraps the others, so StandInRule is set up first and torn down last. The
 * compose rule and the driver, which closes the activity, run inside it.
 */
package app.garrerel.customer

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garrerel.customer.ui.CustomerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccountUpdatesTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Takes the compose rule so it can step the clock and query the screens of the activity it
     * launches.
     */
    @get:Rule(order = 2) val driver = AppDriver(compose)

    @Test
    fun theMenuShowsTheCountsAndTheProfileIsSavedTrimmed() {
        // Starts signed in, with one order already placed through the repository.
        driver.openWithAnOrder()
        driver.click("Menu")
        driver.waitFor("Active")
        driver.waitFor("Lucban Service Center")
        driver.waitFor("2 coupons ready to use")
        driver.click("Personal information")
        // Leading and trailing spaces are typed on purpose; the name is then expected on screen
        // without them.
        driver.type("Full name", "  Ana Reyes ")
        driver.click("Save")
        driver.waitFor("Your profile was updated.")
        driver.waitFor("Ana Reyes")
    }

    @Test
    fun savedPlacesAreAddedAtTheCurrentLocationAndDeleted() {
        // Grants location permission and puts the device at latitude 14.1136, with AppDriver's
        // fixed longitude 121.59.
        driver.grantLocation(latitude = 14.1136)
        driver.openSignedIn()
        driver.click("Menu")
        driver.click("Saved places")
        driver.waitFor("No saved places yet.")
        driver.type("Written delivery address", "12 Rizal St, Lucban")
        driver.click("Use my current location")
        driver.waitFor("Current location selected. You can review the pin before saving.")
        driver.click("Save delivery location")
        // The first place is expected as Home and the default, though no label was typed.
        driver.waitFor("Home • Default")
        driver.click("Add a place")
        driver.type("Label", "Work")
        driver.type("Written delivery address", "3 Quezon Ave, Lucban")
        driver.click("Use my current location")
        driver.waitFor("Current location selected. You can review the pin before saving.")
        driver.click("Save delivery location")
        driver.waitFor("Work")
        // The address field going away shows the form closed after the second save.
        driver.waitGone("Written delivery address")
        // The delete buttons are found by text or content description that names the place.
        driver.click("Delete Work")
        driver.waitFor("Work was removed.")
        driver.click("Delete Home")
        driver.waitFor("Home was removed.")
        driver.waitFor("No saved places yet.")
    }

    @Test
    fun aPasswordChangeChecksTheCurrentPassword() {
        driver.openSignedIn()
        driver.click("Menu")
        driver.click("Password & security")
        driver.type("Current password", "not-it")
        driver.type("New password", "newsecret1")
        driver.type("Confirm new password", "newsecret1")
        driver.click("Save")
        driver.waitFor("The current password is incorrect.")
        driver.type("Current password", "secret123")
        driver.click("Save")
        driver.waitFor("Your password was changed.")
    }

    @Test
    fun couponsShowTheirCodeMinimumAndExpiry() {
        driver.openSignedIn()
        driver.click("Menu")
        driver.click("Available coupons")
        driver.waitFor("WELCOME50")
        driver.waitFor("Minimum order ₱300.00")
        driver.waitFor("Expires 2027-12-31")
    }

    @Test
    fun deletingTheAccountNeedsTheCurrentPasswordAndThenSignsOut() {
        driver.openSignedIn()
        // Built directly on the application context, so the test can call deleteAccount and read
        // its state without going through the screen.
        val viewModel = CustomerViewModel(ApplicationProvider.getApplicationContext())
        viewModel.deleteAccount("wrong")
        // The outcome is polled through waitUntil, which idles the main looper between checks.
        driver.waitUntil("the refusal") { viewModel.state.value.error == "The current password is incorrect." }
        assertTrue(viewModel.state.value.signedIn)
        viewModel.deleteAccount("secret123")
        driver.waitUntil("the deletion") { viewModel.state.value.message == "Your account was deleted." }
        assertFalse(viewModel.state.value.signedIn)
        // Checks the repository as well as the view model's state, so the session is gone at both
        // levels.
        assertFalse(driver.app.repository.isSignedIn)
    }

    @Test
    fun anOptionalUpdateIsOfferedSnoozedAndDownloadedFromTheOfficialUrl() {
        // Makes the server report a newer release at start; its version name later forms the
        // download file name.
        standIn.server.latestVersionCode = 38
        standIn.server.latestVersionName = "1.7.0"
        driver.openSignedIn()
        driver.waitFor("A new version is ready")
        driver.click("Remind me later")
        driver.waitGone("A new version is ready")
        driver.click("Menu")
        driver.click("Check for app updates")
        driver.click("Download and install")
        // Robolectric records started activities rather than opening them, so the test waits until
        // one is recorded.
        driver.waitUntil("the download opens") { shadowOf(driver.app).peekNextStartedActivity() != null }
        val intent = shadowOf(driver.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the end of the path is checked, and it carries the version name 1.7.0.
        assertTrue(intent.dataString!!.endsWith("/downloads/garrerel-customer-1.7.0.apk"))
    }

    @Test
    fun aRequiredUpdateBlocksWithCheckAgain() {
        standIn.server.latestVersionCode = 38
        // A minimum equal to the latest code makes the update required, and the blocking screen
        // offers Check again.
        standIn.server.minimumVersionCode = 38
        driver.openSignedIn()
        driver.waitFor("Update required")
        driver.waitFor("Check again")
    }

    @Test
    fun aManualCheckWithNoUpdateSaysTheAppIsUpToDate() {
        driver.openSignedIn()
        driver.click("Menu")
        driver.click("Check for app updates")
        // With the server's defaults no newer release is reported, and the message carries the
        // installed version name.
        driver.waitFor("Your app is up to date. Version 1.6.8.")
    }
}
