/*
 * Holds an integer rating and an optional review that defaults to null.
 */
package app.garrerel.customer.data

data class RatingDto(val rating: Int, val review: String? = null)
