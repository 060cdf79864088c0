/*
 * Holds one order's plan, status and cent amounts; hidden defaults to false.
 */
package br.com.calvizo.app

data class ManualPixAdminOrder(
    val id: String,
    val plan: String,
    val amountCents: Long,
    val status: String,
    val refundedCents: Long,
    val correctedCents: Long,
    val netCents: Long,
    val hidden: Boolean = false,
)
