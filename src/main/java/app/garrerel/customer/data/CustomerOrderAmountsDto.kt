/*
 * Holds an order's money breakdown as whole centavos in Long; errand, service, platform and paid
 * amounts default to zero when omitted.
 */
package app.garrerel.customer.data

data class CustomerOrderAmountsDto(
    val itemsCentavos: Long,
    val deliveryFeeCentavos: Long,
    val errandFeeCentavos: Long = 0,
    val discountCentavos: Long,
    val totalCentavos: Long,
    val serviceFeeCentavos: Long = 0,
    val platformFeeCentavos: Long = 0,
    val paidCentavos: Long = 0,
)
