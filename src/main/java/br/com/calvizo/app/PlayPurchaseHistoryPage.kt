/*
 * One page of purchase-history items, with the total count, paging window and next offset.
 */
package br.com.calvizo.app

data class PlayPurchaseHistoryPage(
    val owner: String,
    val serverTime: Long,
    val items: List<PlayPurchaseHistoryItem>,
    val total: Long,
    val offset: Int,
    val limit: Int,
    val nextOffset: Int?,
    val truncated: Boolean = false
)
