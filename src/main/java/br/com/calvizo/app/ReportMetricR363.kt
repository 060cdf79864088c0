/*
 * One labelled figure; primary ones go in the three-column metric grid.
 */
package br.com.calvizo.app

data class ReportMetricR363(
    val label: String,
    val value: ReportValueR363,
    val description: String = "",
    val primary: Boolean = false
)
