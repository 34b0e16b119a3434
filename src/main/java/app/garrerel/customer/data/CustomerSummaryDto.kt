/*
 * Holds four order and alert counters, each defaulting to zero.
 */
package app.garrerel.customer.data

data class CustomerSummaryDto(
    val activeOrders: Int = 0,
    val completedOrders: Int = 0,
    val totalOrders: Int = 0,
    val unreadAlerts: Int = 0,
)
