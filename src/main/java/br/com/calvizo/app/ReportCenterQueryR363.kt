/*
 * Report center query with an optional period, provider and event, plus a revision number.
 */
package br.com.calvizo.app

internal data class ReportCenterQueryR363(
    val range: FinancialPeriodRange?,
    val provider: String?,
    val event: String?,
    val revision: Int
)
