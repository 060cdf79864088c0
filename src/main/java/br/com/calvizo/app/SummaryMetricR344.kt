/*
 * Holds one summary metric: a nullable value, its format and help text.
 */
package br.com.calvizo.app

data class SummaryMetricR344(
    val id: String,
    val group: String,
    val title: String,
    val value: Double?,
    val format: SummaryMetricFormatR344,
    val help: String
)
