/*
 * Describes one customer order with its amounts, items, delivery point and optional merchant,
 * rider, pickup, ratings and history.
 */
package app.garrerel.customer.data

/**
 * Fields from id to amounts have no defaults and must be supplied; omitted lists default to empty,
 * flags to false and timestamps to null.
 */
data class CustomerOrderDto(
    val id: String,
    val reference: String,
    val type: String,
    val status: String,
    val statusLabel: String,
    val merchant: SimpleMerchantDto? = null,
    val rider: CustomerRiderDto? = null,
    val pickup: DeliveryDto? = null,
    val delivery: DeliveryDto,
    val distanceKm: Double,
    val paymentMethod: String,
    val amounts: CustomerOrderAmountsDto,
    val items: List<CustomerOrderItemDto> = emptyList(),
    val canCancel: Boolean = false,
    val canRate: Boolean = false,
    val rating: RatingDto? = null,
    val canRateMerchant: Boolean = false,
    val merchantRating: RatingDto? = null,
    val arriving: Boolean = false,
    val createdAt: String? = null,
    val completedAt: String? = null,
    val history: List<OrderHistoryDto> = emptyList(),
)
