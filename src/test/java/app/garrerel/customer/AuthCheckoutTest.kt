/*
 * Walks registration, sign-in, sign-out, session expiry and checkout through the screens by their
 * text, with AppDriver stepping the test clock. Each test starts from the location chooser, so all
 * state comes from what its own steps create.
 */
package app.garrerel.customer

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthCheckoutTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 2) val driver = AppDriver(compose)

    @Test
    fun registeringSignsInAndGreetsTheCustomerByName() {
        driver.openLucban()
        driver.register()
        driver.waitFor("Welcome to Garrerel Lucban, Ana Santos.")
        // Only the greeting's opening word and the name are checked.
        driver.waitFor("Good", substring = true)
        driver.waitFor(", Ana Santos", substring = true)
    }

    @Test
    fun signingInReturnsToTheTabThatAskedAndSigningOutEndsTheSession() {
        driver.openLucban()
        driver.register()
        driver.click("Menu")
        driver.click("Sign out")
        driver.waitFor("You are signed out.")
        driver.click("Orders")
        driver.waitFor("Customer login")
        // Settles before querying the button, so the sign-in screen's own button is the one
        // checked.
        driver.settle()
        val signIn = compose.onNode(hasText("Sign in") and hasClickAction())
        // With both fields empty the button is expected disabled; filling them enables it.
        signIn.assertIsNotEnabled()
        driver.type("Email address", "ana@example.com")
        driver.type("Password", "wrong-password")
        signIn.assertIsEnabled()
        driver.click("Sign in")
        driver.waitFor("These credentials do not match our records.")
        driver.type("Password", "secret123")
        driver.click("Sign in")
        driver.waitFor("Welcome back, Ana Santos.")
        driver.waitFor("My Orders")
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        driver.openLucban()
        driver.register()
        // Ends the sessions on the server while the app still holds one, so its next signed-in
        // request is refused.
        standIn.server.expireSessions()
        driver.click("Orders")
        driver.waitFor("Your secure session expired. Please sign in again.")
        driver.waitFor("Customer login")
    }

    @Test
    fun checkoutNeedsSignInThenSavesTheAddressQuotesAndPlacesTheOrder() {
        driver.openLucban()
        driver.addToCart("Kusina ni Aling Rosa", "Pancit Canton")
        driver.click("Cart")
        driver.click("Continue to checkout")
        driver.waitFor("Customer login")
        driver.click("Need an account? Register")
        // fromSignIn = false because the register screen is already open.
        driver.register(fromSignIn = false)
        driver.click("Cart")
        driver.click("Continue to checkout")
        driver.type("Written delivery address", "12 Rizal St, Lucban")
        driver.click("Pin on map")
        driver.click("Use this pin")
        driver.click("Save delivery location")
        driver.waitFor("Home was saved.")
        // Typed in lower case, yet the upper-case code is expected back, with a note that the cart
        // is short of the coupon's minimum.
        driver.type("Coupon code", "welcome50")
        driver.waitFor("WELCOME50")
        driver.waitFor("Add ₱180.00 more to use WELCOME50.")
        driver.type("Coupon code", "save10")
        driver.waitFor("Discount")
        // The expected total once the SAVE10 discount applies.
        driver.waitFor("₱157.00")
        driver.click("Place order")
        driver.waitFor("Track Order")
        driver.waitFor("was placed.", substring = true)
    }
}
