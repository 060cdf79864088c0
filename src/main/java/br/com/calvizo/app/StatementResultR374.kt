/*
 * Pairs a query with the view and document built for it.
 */
package br.com.calvizo.app

internal data class StatementResultR374(
    val query: StatementQueryR374,
    val view: CashStatementViewR374,
    val document: ReportDocumentR363
)
