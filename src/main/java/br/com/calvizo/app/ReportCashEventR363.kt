/*
 * Cash event record for reports, with the amount in cents.
 */
package br.com.calvizo.app

data class ReportCashEventR363(
    val id: String,
    val provider: String,
    val kind: ReportEventKindR363,
    val paidAt: Long,
    val amountCents: Long?,
    val serviceId: String? = null,
    val originalId: String? = null,
    val costId: String? = null,
    val source: String = "",
    val affectsCash: Boolean = true,
    val cashDirection: Int = 1,
    val affectsRevenue: Boolean = true,
    val displayDescription: String? = null
)
