/*
 * Holds a tenant's identity, contact, storefront and color settings.
 */
package app.garrerel.customer.data

/**
 * Unless given, storefrontOpen is true, errandEnabled false, and the text and color fields null.
 */
data class TenantDto(
    val id: String,
    val slug: String,
    val name: String,
    val supportPhone: String? = null,
    val serviceCenterName: String? = null,
    val serviceCenterAddress: String? = null,
    val storefrontOpen: Boolean = true,
    val storefrontClosedTitle: String? = null,
    val storefrontClosedMessage: String? = null,
    val errandEnabled: Boolean = false,
    val primaryColor: String? = null,
    val accentColor: String? = null,
)
