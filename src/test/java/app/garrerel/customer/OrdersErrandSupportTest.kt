/*
 * Covers what a signed-in customer does after ordering: the orders list and order screen,
 * cancelling and rating, an errand from place search to quote, the view model's own errand
 * refusals, and support cases. The view-model tests build a second CustomerViewModel on the same
 * application and poll its state instead of the screen.
 */
package app.garrerel.customer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garrerel.customer.data.CustomerAddressDto
import app.garrerel.customer.ui.CustomerViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OrdersErrandSupportTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 2) val driver = AppDriver(compose)

    @Test
    fun theOrdersTabListsTheOrderAndItsScreenShowsItsProgressAndAmounts() {
        val reference = driver.openWithAnOrder()
        driver.click("Orders")
        driver.waitFor("Active (1)")
        driver.click("View Order")
        driver.waitFor(reference)
        driver.waitFor("Waiting for the store")
        driver.waitFor("2 x ₱120.00")
        driver.waitFor("Pickup")
        driver.waitFor("Cancel Order")
        driver.click("Go back")
        driver.waitFor("My Orders")
    }

    @Test
    fun cancellingNeedsAReasonAndRatingsNeedADeliveredOrder() {
        val reference = driver.openWithAnOrder()
        val viewModel = CustomerViewModel(ApplicationProvider.getApplicationContext())
        // The new view model loads its own state, so calls wait until it sees the session.
        driver.waitUntil("the orders") { viewModel.state.value.signedIn }
        val id = kotlinx.coroutines.runBlocking { driver.app.repository.orders().data.single { it.reference == reference }.id }
        // Two characters is under the five-character minimum, so the cancel is refused with the
        // same wording StandInServer uses.
        viewModel.cancelOrder(id, "no")
        driver.waitUntil("the refusal") { viewModel.state.value.error == "Tell us why you are cancelling (at least 5 characters)." }
        // Under the default 45-second status step the order is still pending, so canRate is false
        // and the rating is refused.
        viewModel.rateOrder(id, 5, "")
        driver.waitUntil("the refusal") { viewModel.state.value.error == "This order cannot be rated." }
        viewModel.cancelOrder(id, "Changed my mind")
        driver.waitUntil("the cancellation") { viewModel.state.value.selectedOrder?.status == "cancelled" }
        assertEquals("Order cancelled.", viewModel.state.value.message)
    }

    @Test
    fun aDeliveredOrderTakesARiderAndAMerchantRating() {
        // With a step of zero StandInServer moves each order straight to delivered on the next
        // call, so both ratings are open at once.
        standIn.server.statusStepMillis = 0
        val reference = driver.openWithAnOrder()
        val viewModel = CustomerViewModel(ApplicationProvider.getApplicationContext())
        val id = kotlinx.coroutines.runBlocking { driver.app.repository.orders().data.single { it.reference == reference }.id }
        viewModel.openOrder(id)
        driver.waitUntil("the order") { viewModel.state.value.selectedOrder?.canRate == true }
        viewModel.rateOrder(id, 5, "Fast")
        driver.waitUntil("the rider rating") { viewModel.state.value.selectedOrder?.rating?.rating == 5 }
        // StandInServer answers "Thank you for your rating." for both kinds, so these messages
        // come from the view model, which names the rider or the merchant.
        assertEquals("Thank you. Your Rider rating was saved.", viewModel.state.value.message)
        viewModel.rateMerchantOrder(id, 4, "")
        driver.waitUntil("the merchant rating") { viewModel.state.value.selectedOrder?.merchantRating?.rating == 4 }
        assertEquals("Thank you. Your merchant rating was saved.", viewModel.state.value.message)
    }

    @Test
    fun anErrandIsSearchedQuotedAndPlaced() {
        driver.openWithAnOrder()
        driver.click("Errand")
        driver.type("Pickup address", "public market")
        driver.click("Search pickup")
        driver.click("Lucban Public Market, Lucban")
        driver.waitFor("Pickup place selected.")
        // StandInServer drops blank lines and makes each remaining line an order line of its own.
        driver.type("One item per line", "eggs\nmilk")
        driver.type("Item budget (₱)", "500")
        driver.type("Written delivery address", "12 Rizal St, Lucban")
        driver.click("Pin on map")
        driver.click("Use this pin")
        driver.click("Save delivery location")
        driver.waitFor("Estimated maximum total updated.")
        driver.scrollTo("Place errand")
        driver.waitFor("Estimated maximum total")
        // Budget ₱500 is 50,000 centavos; errand fee 4,000 + 5% of 50,000 = 6,500; delivery fee
        // 4,900 while pickup and pin are within 2 km; 50,000 + 6,500 + 4,900 = 61,400, shown as
        // ₱614.00.
        driver.waitFor("₱614.00")
        driver.click("Place errand")
        driver.waitFor("Track Order")
        driver.waitFor("Errand GR-", substring = true)
    }

    @Test
    fun theViewModelRefusesAnErrandWithoutAPickupOrAReviewedQuote() {
        val viewModel = CustomerViewModel(ApplicationProvider.getApplicationContext())
        val home = CustomerAddressDto(1, "Home", "12 Rizal St", 14.11, 121.55)
        viewModel.checkoutErrand(home, "eggs", 500.0, "", "cash")
        driver.waitUntil("the refusal") { viewModel.state.value.error != null }
        // The checks run in order: with no pickup the refusal names the pickup, even though no
        // estimate was reviewed either.
        assertEquals("Search and select the pickup place first.", viewModel.state.value.error)
        viewModel.selectErrandPickup(app.garrerel.customer.data.GeocodeResultDto("Market", 14.11, 121.55))
        viewModel.checkoutErrand(home, "eggs", 500.0, "", "cash")
        driver.waitUntil("the refusal") { viewModel.state.value.error == "Calculate and review the estimate first." }
    }

    @Test
    fun supportCasesAreOpenedForAnOrderAndRepliedTo() {
        val reference = driver.openWithAnOrder()
        driver.click("Menu")
        driver.click("Help & Support")
        driver.waitFor("Open a support case")
        driver.click("$reference · Kusina ni Aling Rosa")
        driver.click("Missing item")
        driver.click("Refund")
        // At 22 characters this passes StandInServer's 10-character minimum.
        driver.type("Describe what happened (at least 10 characters)", "One pancit was missing")
        driver.click("Submit case")
        // The case reference holds a running number, so only the fixed end of the message is
        // matched.
        driver.waitFor("was opened.", substring = true)
        driver.waitFor(reference)
        driver.type("Reply", "Any update please?")
        driver.click("Send reply")
        driver.waitFor("Your reply was sent.")
        driver.waitFor("Any update please?")
    }
}
