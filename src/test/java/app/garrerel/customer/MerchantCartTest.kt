/*
 * Walks a merchant's screen, its option sheet and the cart through the UI, checking the prices
 * shown as choices and quantities change, and that the cart empties by removing lines and by
 * clearing.
 */
package app.garrerel.customer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MerchantCartTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule(order = 2) val driver = AppDriver(compose)

    @Test
    fun theMerchantShowsItsHeroInfoAndMenuAndSearchFiltersIt() {
        driver.openLucban()
        driver.click("Kusina ni Aling Rosa", last = true)
        driver.waitFor("ACCEPTING ORDERS")
        driver.waitFor("7:00AM–9:00PM")
        driver.waitFor("Halo-halo")
        driver.waitFor("Sold out")
        driver.type("Search this menu", "pancit")
        driver.waitGone("Chicken Adobo")
        driver.waitFor("Pancit Canton")
    }

    @Test
    fun theOptionsSheetPricesTheChoiceAndAddsItToTheCart() {
        driver.openLucban()
        driver.click("Kusina ni Aling Rosa", last = true)
        driver.click("Chicken Adobo")
        driver.click("Large")
        driver.click("Egg")
        driver.waitFor("₱210.00")
        driver.click("More")
        // More raises the quantity to 2, so the ₱210.00 unit price shows as ₱420.00, and the cart
        // then counts 2.
        driver.waitFor("₱420.00")
        // Scrolls first so the button is on screen before the click.
        driver.scrollTo("Add to cart")
        driver.click("Add to cart")
        driver.waitFor("Chicken Adobo added to your cart.")
        driver.waitFor("2 in your cart")
    }

    @Test
    fun theCartChangesQuantitiesRemovesClearsAndAddsMore() {
        driver.openLucban()
        driver.addToCart("Kusina ni Aling Rosa", "Pancit Canton")
        driver.click("Cart")
        driver.waitFor("₱120.00 each")
        driver.click("More")
        // The same doubling in the cart: ₱120.00 each at quantity 2 gives ₱240.00, and Less takes
        // it back to one item.
        driver.waitFor("₱240.00")
        driver.click("Less")
        driver.waitFor("1 item in your cart")
        driver.click("Add more items")
        driver.waitFor("ACCEPTING ORDERS")
        driver.addToCart(null, "Chicken Adobo")
        driver.click("Cart")
        driver.click("Remove Chicken Adobo")
        driver.waitGone("Chicken Adobo")
        driver.click("Clear")
        driver.waitFor("Your cart is empty")
    }
}
