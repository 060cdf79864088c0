/*
 * Pairs a row's identity string with its ordered list of cell values.
 */
package br.com.calvizo.app

data class ReportTableRowR363(
    val identity:String,
    val cells:List<ReportValueR363>
)
