/*
 * Holds a shorter per-merchant record: the detail fields without phone, coordinates, opening times
 * or menu categories.
 */
package app.garrerel.customer.data

/**
 * Defaults match the detail record's, so omitted fields read the same in both.
 */
data class MerchantSummaryDto(
    val id: String,
    val name: String,
    val category: String,
    val address: String,
    val imageUrl: String? = null,
    val bannerUrl: String? = null,
    val preparationMinutes: Int = 0,
    val minimumOrderCentavos: Long = 0,
    val deliveryRadiusKm: Double = 0.0,
    val itemsCount: Int = 0,
    val acceptingOrders: Boolean = false,
    val ratingAverage: Double = 0.0,
    val ratingCount: Int = 0,
    val popular: Boolean = false,
)
