/*
 * Bundles a financial snapshot with a report kind and its report document.
 */
package br.com.calvizo.app

internal data class PreparedReportR363(
    val source: ReportFinancialSnapshotR363,
    val kind: ReportKindR363,
    val document: ReportDocumentR363
)
