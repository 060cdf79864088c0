/*
 * A titled document with output filename and its FinancialReportDocument sheets.
 */
package br.com.calvizo.app

data class DriverDocumentR344(val title: String, val filename: String, val sheets: List<FinancialReportDocument.Sheet>)
