/*
 * Checks, through the repository alone with no screen, that a checkout retried after a refusal
 * reuses its saved request id and that a changed cart is sent under a new one. Each test registers
 * a customer and fills the cart first.
 */
package app.garrerel.customer

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garrerel.customer.data.CustomerRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The checkout rules that the cart and checkout jobs rest on, through the app's own repository. */
@RunWith(AndroidJUnit4::class)
class CheckoutRulesTest {
    @get:Rule val standIn = StandInRule()
    /**
     * A getter rather than a stored value, because each test runs with a new Application.
     */
    private val app: GarrerelCustomerApplication get() = ApplicationProvider.getApplicationContext()
    private val repository: CustomerRepository get() = app.repository

    private fun signedInWithPancit() = runBlocking {
        repository.register("tnt-lucban", "Ben Cruz", "09171234567", "", "secret123", "secret123", "Test device")
        val merchant = repository.merchant("tnt-lucban", "m-rosa")
        repository.addToCart(merchant, merchant.categories[0].items[1], emptySet(), 1)
    }

    @Test
    fun aRetriedUnchangedOrderKeepsItsRequestIdAndAChangedOneGetsANewOne() = runBlocking {
        signedInWithPancit()
        standIn.server.setAcceptingOrders("m-rosa", false)
        // The store is closed, so the quote refuses before any order exists, and the request id
        // saved in preferences must outlive that failure.
        assertTrue(runCatching { repository.checkout("12 Rizal St", 14.1136, 121.5573, null, "cash", null) }.isFailure)
        val firstId = app.getSharedPreferences("garrerel_customer", 0).getString("checkout_request_id", null)
        standIn.server.setAcceptingOrders("m-rosa", true)
        repository.checkout("12 Rizal St", 14.1136, 121.5573, null, "cash", null)
        assertEquals(listOf(firstId), standIn.server.orderRequestIds())
        assertTrue(repository.cart().isEmpty())
        val merchant = repository.merchant("tnt-lucban", "m-rosa")
        repository.addToCart(merchant, merchant.categories[0].items[1], emptySet(), 1)
        repository.checkout("12 Rizal St", 14.1136, 121.5573, "Gate 2", "cash", null)
        // StandInServer answers a repeated checkoutRequestId with the order already placed, so two
        // distinct ids show the changed cart went out under a new id.
        assertEquals(2, standIn.server.orderRequestIds().toSet().size)
    }
}
