/*
 * Wraps a list of support cases, empty when none is given.
 */
package app.garrerel.customer.data

data class SupportCasesResponse(
    val cases: List<SupportCaseDto> = emptyList(),
)
