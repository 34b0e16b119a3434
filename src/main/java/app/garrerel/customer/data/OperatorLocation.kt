/*
 * Describes one operator location; only id, slug, name and storefrontUrl must be given, and every
 * other field defaults to null.
 */
package app.garrerel.customer.data

data class OperatorLocation(
    val id: String,
    val slug: String,
    val name: String,
    val serviceCenterName: String? = null,
    val serviceCenterAddress: String? = null,
    val supportPhone: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val distanceKm: Double? = null,
    val coverageAvailable: Boolean? = null,
    val storefrontUrl: String,
    val primaryColor: String? = null,
    val accentColor: String? = null
) {
    /**
     * Uses serviceCenterName unless it is null or blank (for example "  "), in which case it falls
     * back to name.
     */
    val locationLabel: String
        get() = serviceCenterName?.takeIf { it.isNotBlank() } ?: name
}
