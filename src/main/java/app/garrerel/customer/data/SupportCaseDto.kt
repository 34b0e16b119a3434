/*
 * A support case with its events, resolution and reply permission, plus a reply body; the
 * resolution amount defaults to zero centavos.
 */
package app.garrerel.customer.data

data class SupportCaseDto(
    val id: String,
    val reference: String,
    val orderReference: String? = null,
    val status: String,
    val description: String,
    val events: List<SupportCaseEventDto> = emptyList(),
    val resolutionNote: String? = null,
    val resolutionAmountCentavos: Long = 0,
    val couponCode: String? = null,
    val canReply: Boolean = false,
)

data class SupportReplyRequest(val message: String)
