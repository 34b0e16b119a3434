/*
 * Exercises how the app settles on a location: chosen by hand, found from a position, out of
 * range, with no position, recovered after the server was unreachable, and changed while signed in
 * with a full cart.
 */
package app.garrerel.customer

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocationJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 2) val driver = AppDriver(compose)

    @Test
    fun choosingALocationByHandLoadsItsStorefront() {
        driver.openLucban()
        driver.waitFor("Lucban Service Center selected.")
        driver.waitFor("Sariwa Market Stall")
    }

    @Test
    fun detectingTheNearestLocationSelectsItAndLoadsItsStorefront() {
        driver.grantLocation(latitude = 14.03)
        driver.launch()
        driver.waitFor("Tayabas stores are resting")
        driver.waitFor("Tayabas Service Center", substring = true)
    }

    @Test
    fun aPositionOutOfRangeShowsTheServersMessageAndTheListByDistance() {
        // This position is expected to lie outside every location's coverage, so StandInServer's
        // nearest answer has no match and carries its message and the list ranked by distance.
        driver.grantLocation(latitude = 16.5)
        driver.launch()
        driver.waitFor("No Garrerel location serves your position yet", substring = true)
        driver.waitFor("km away", substring = true)
    }

    @Test
    fun noPositionEndsInTheGpsMessage() {
        driver.grantLocation(latitude = null)
        driver.launch()
        driver.waitFor("We could not get a GPS position", substring = true)
    }

    @Test
    fun retryAfterFailedLoadAndDetectionListsTheLocationsAndDetectsAgain() {
        val port = standIn.server.let { it.stop(); System.getProperty("garrerel.api.base")!!.substringAfter("127.0.0.1:").substringBefore('/').toInt() }
        driver.grantLocation(latitude = 14.03)
        driver.launch()
        driver.waitFor("We could not reach Garrerel", substring = true)
        // Retry is tapped only once loading and detection have stopped, so the click does not land
        // mid-attempt.
        driver.waitUntil("the spinner is gone") { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // A new server on the same port is reached through the app's unchanged base, and putting
        // it in the rule makes after() stop this one; its data starts fresh from the file.
        standIn.server = garrerel.stub.StandInServer().also { it.start(port) }
        driver.click("Retry")
        driver.waitFor("Lucban Service Center")
        driver.click("Use my current location")
        driver.waitFor("Tayabas Service Center selected.")
    }

    @Test
    fun choosingAnotherLocationDropsTheSessionAndClearsTheCart() {
        driver.openSignedIn()
        driver.addToCart("Kusina ni Aling Rosa", "Pancit Canton")
        driver.click("Home")
        driver.click("· Change", substring = true)
        driver.click("Choose", last = true)
        driver.waitFor("Tayabas Service Center selected.")
        driver.waitFor("Sign in")
        driver.click("Cart")
        driver.waitFor("Your cart is empty")
    }
}
