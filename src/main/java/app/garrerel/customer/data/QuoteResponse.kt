/*
 * Bundles a QuoteDto with its SimpleMerchantDto into one value.
 */
package app.garrerel.customer.data

data class QuoteResponse(val quote: QuoteDto, val merchant: SimpleMerchantDto)
