/*
 * Bundles a report request for an owner and period; allowed is a stored function, checked only
 * when a caller invokes it.
 */
package br.com.calvizo.app

data class ReportRequestR363(
    val owner: String,
    val range: FinancialPeriodRange,
    val kind: ReportKindR363,
    val provider: String? = null,
    val event: String? = null,
    val initialAction: DriverDocumentActionR361? = null,
    val allowed: () -> Boolean
)
