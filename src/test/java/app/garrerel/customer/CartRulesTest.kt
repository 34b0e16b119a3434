/*
 * Exercises CustomerRepository's add-to-cart checks directly, with no screen, against the menus
 * StandInRule's server provides. Each refusal is read from the thrown exception's message. The
 * cart is then checked to confirm that refused adds left it unchanged.
 */
package app.garrerel.customer

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garrerel.customer.data.CustomerRepository
import app.garrerel.customer.data.selectedItemUnitPrice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The add-to-cart rules of CustomerRepository and the menu's unit prices. */
@RunWith(AndroidJUnit4::class)
class CartRulesTest {
    @get:Rule val standIn = StandInRule()
    private val repository: CustomerRepository get() = ApplicationProvider.getApplicationContext<GarrerelCustomerApplication>().repository

    /**
     * Returns the message of the exception the block throws; a block that throws nothing makes the
     * !! fail the test.
     */
    private fun refused(block: () -> Unit): String = runCatching(block).exceptionOrNull()!!.message!!

    @Test
    fun addingRefusesWhatTheMenuDoesNotAllow() = runBlocking {
        val rosa = repository.merchant("tnt-lucban", "m-rosa")
        val adobo = rosa.categories[0].items[0]
        val halo = rosa.categories[1].items[0]
        val kape = repository.merchant("tnt-lucban", "m-kape")
        assertEquals("Halo-halo is sold out and cannot be added to your cart.", refused { repository.addToCart(rosa, halo, emptySet(), 1) })
        assertEquals("This store is not accepting orders right now.", refused { repository.addToCart(kape, kape.categories[0].items[0], emptySet(), 1) })
        // No size chosen breaks Size's minimum of 1.
        assertEquals("Choose 1–1 option(s) for Size.", refused { repository.addToCart(rosa, adobo, emptySet(), 1) })
        // Option 111 alone passes Size below, so the other three ids exceed Extras' maximum of 2.
        assertEquals("Choose 0–2 option(s) for Extras.", refused { repository.addToCart(rosa, adobo, setOf(111, 121, 122, 123), 1) })
        assertEquals("One selected option is no longer available.", refused { repository.addToCart(rosa, adobo, setOf(111, 999), 1) })
        // setOf(111) is a valid choice, so quantity 21 is the only rule broken.
        assertEquals("Quantity must be between 1 and 20.", refused { repository.addToCart(rosa, adobo, setOf(111), 21) })
        // None of the refused adds left anything behind.
        assertTrue(repository.cart().isEmpty())
    }

    @Test
    fun equalChoicesMergeUpToTwentyAndACartHoldsOneMerchant() = runBlocking {
        val rosa = repository.merchant("tnt-lucban", "m-rosa")
        val adobo = rosa.categories[0].items[0]
        repository.addToCart(rosa, adobo, setOf(121, 112), 15)
        // The same ids in another order merge into one line: 15 + 5 = 20.
        val merged = repository.addToCart(rosa, adobo, setOf(112, 121), 5)
        assertEquals(1, merged.size)
        assertEquals(20, merged[0].quantity)
        // 21000 centavos per unit times 20 gives 420000.
        assertEquals(21000L * 20, merged[0].lineTotalCentavos)
        // One more would make 21, past the cap of 20, so it is refused rather than clamped.
        assertEquals("You can have up to 20 of this item with these choices. Please check your cart.", refused { repository.addToCart(rosa, adobo, setOf(112, 121), 1) })
        val sariwa = repository.merchant("tnt-lucban", "m-sariwa")
        assertEquals("Your cart already contains items from another merchant. Clear it before changing stores.", refused { repository.addToCart(sariwa, sariwa.categories[0].items[0], setOf(311), 1) })
        // Setting a quantity replaces it rather than adding, and returns the cart's lines.
        assertEquals(listOf(5), repository.updateCartQuantity(merged[0].signature, 5).map { it.quantity })
        // A quantity of 0 removes the line, leaving the cart empty.
        assertTrue(repository.updateCartQuantity(merged[0].signature, 0).isEmpty())
    }

    @Test
    fun basisUnitItemsRoundUpToAWholePeso() = runBlocking {
        val calamansi = repository.merchant("tnt-lucban", "m-sariwa").categories[0].items[0]
        // Each choice gives a whole number of pesos: 400 and 800 centavos.
        assertEquals(400L, selectedItemUnitPrice(calamansi, setOf(311)))
        assertEquals(800L, selectedItemUnitPrice(calamansi, setOf(312)))
    }
}
