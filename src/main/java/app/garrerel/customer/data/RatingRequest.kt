/*
 * Same fields and defaults as RatingDto; no range is enforced on rating.
 */
package app.garrerel.customer.data

data class RatingRequest(val rating: Int, val review: String? = null)
