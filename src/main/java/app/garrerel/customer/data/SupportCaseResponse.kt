/*
 * Pairs a message string with a single support case record.
 */
package app.garrerel.customer.data

data class SupportCaseResponse(
    val message: String,
    val supportCase: SupportCaseDto,
)
