/*
 * Drives the Compose UI through AppDriver against StandInServer to check the home screen's
 * sections, its search, the stores tab's search and the errand tile for a signed-out customer.
 * Every step waits for text to appear or disappear instead of reading state.
 */
package app.garrerel.customer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeStoresTest {
    /**
     * The order matters: the server and its API base property must exist before the Compose rule
     * and the driver start the app.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 2) val driver = AppDriver(compose)

    @Test
    fun homeShowsTheGreetingQuickActionsMerchantsAndErrandBanner() {
        driver.openLucban()
        driver.waitFor("Good", substring = true)
        driver.waitFor("Popular near you")
        driver.waitFor("Kape Lucban")
        driver.waitFor("Citrus on demand")
        driver.waitFor("Errand")
    }

    @Test
    fun homeSearchSendsTheQueryAndShowsTheMatches() {
        driver.openLucban()
        driver.type("Search stores and food", "kape")
        // One storefront matches, and the count text stays plural even for one.
        driver.waitFor("1 stores found")
        driver.waitGone("Kusina ni Aling Rosa")
        driver.waitFor("Kape Lucban")
    }

    @Test
    fun storesSearchShowsTheMatchesAndATapOpensTheMerchant() {
        driver.openLucban()
        driver.click("Stores")
        driver.type("Search stores, stalls...", "grocery")
        driver.click("Search")
        driver.waitGone("Kusina ni Aling Rosa")
        driver.click("Sariwa Market Stall", last = true)
        driver.waitFor("Calamansi")
    }

    @Test
    fun theErrandTileAsksASignedOutCustomerToSignInAndKeepsTheLocation() {
        driver.openLucban()
        driver.click("Errand")
        driver.waitFor("Customer login")
        driver.waitFor("Garrerel Lucban")
    }
}
