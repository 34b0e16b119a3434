/*
 * Pairs a list of orders, empty by default, with page metadata that defaults to PageMetaDto().
 */
package app.garrerel.customer.data

data class OrdersResponse(
    val data: List<CustomerOrderDto> = emptyList(),
    val meta: PageMetaDto = PageMetaDto()
)
