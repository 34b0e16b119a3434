/*
 * Holds paging metadata; defaults describe page 1 of 1, twenty per page, zero total.
 */
package app.garrerel.customer.data

data class PageMetaDto(
    val currentPage: Int = 1,
    val lastPage: Int = 1,
    val perPage: Int = 20,
    val total: Int = 0,
)
