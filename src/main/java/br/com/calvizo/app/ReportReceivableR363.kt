/*
 * Carries one service's receivable amounts in cents with a status; amounts and timestamps are
 * nullable, so an absent value stays distinct from zero.
 */
package br.com.calvizo.app

data class ReportReceivableR363(
    val serviceId: String,
    val provider: String,
    val serviceAt: Long?,
    val dueAt: Long?,
    val netDueCents: Long?,
    val netReceivedCents: Long?,
    val outstandingCents: Long?,
    val status: ReportReceivableStatusR363,
    val refundedCents: Long? = null,
    val carriedForward: Boolean = false,
    val realized: Boolean = true,
    val openingOutstandingCents: Long? = null
)
