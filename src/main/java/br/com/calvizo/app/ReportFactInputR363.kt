/*
 * Inputs for one service fact, in cents; cost defaults to estimated and unconfirmed.
 */
package br.com.calvizo.app

data class ReportFactInputR363(
    val actualServiceAt: Long,
    val serviceAmountCents: Long,
    val base: ReportMoneyBaseR363,
    val feeCents: Long? = null,
    val costCents: Long? = null,
    val costEstimated: Boolean = true,
    val confirmed: Boolean = false
)
