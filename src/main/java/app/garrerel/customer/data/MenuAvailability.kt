/*
 * Guards cart additions. Each require throws IllegalArgumentException with a message meant for the
 * customer.
 */
package app.garrerel.customer.data

/** Blocks adding sold-out or closed-store items. */
fun requireOrderableMenuItem(merchant: MerchantDetailDto, item: MenuItemDto) {
    require(item.available) {
        "${item.name} is sold out and cannot be added to your cart."
    }
    // This runs after the availability check, so a sold-out item reports sold out even when the
    // store is closed.
    require(merchant.acceptingOrders) {
        "This store is not accepting orders right now."
    }
}
