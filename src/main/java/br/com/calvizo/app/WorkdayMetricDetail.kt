/*
 * Bundles a metric's display texts, with the period label allowed to be null.
 */
package br.com.calvizo.app

data class WorkdayMetricDetail(
    val title:String,
    val value:String,
    val periodLabel:String?,
    val summary:String,
    val calculationHelp:String
)
