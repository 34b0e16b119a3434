/*
 * Holds one merchant's full record, adding phone, coordinates, opening times and menu categories
 * to the fields the summary record carries.
 */
package app.garrerel.customer.data

/**
 * Only id, name, category and address are required; every other field falls back to zero, false,
 * null or an empty list when omitted, and minimum order is whole centavos in a Long.
 */
data class MerchantDetailDto(
    val id: String,
    val name: String,
    val category: String,
    val address: String,
    val phone: String? = null,
    val imageUrl: String? = null,
    val bannerUrl: String? = null,
    val preparationMinutes: Int = 0,
    val minimumOrderCentavos: Long = 0,
    val deliveryRadiusKm: Double = 0.0,
    val itemsCount: Int = 0,
    val acceptingOrders: Boolean = false,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val opensAt: String? = null,
    val closesAt: String? = null,
    val categories: List<MenuCategoryDto> = emptyList(),
    val ratingAverage: Double = 0.0,
    val ratingCount: Int = 0,
    val popular: Boolean = false,
)
