/*
 * One page of orders, with its starting offset and whether more follow.
 */
package br.com.calvizo.app

data class ManualPixAdminPage(
    val orders: List<ManualPixAdminOrder>,
    val offset: Int,
    val hasMore: Boolean,
)
