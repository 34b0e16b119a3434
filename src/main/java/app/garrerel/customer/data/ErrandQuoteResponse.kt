/*
 * Wraps a single errand quote as the whole response body.
 */
package app.garrerel.customer.data

data class ErrandQuoteResponse(
    val quote: ErrandQuoteDto,
)
