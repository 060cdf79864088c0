/*
 * Summary metrics for one provider, on one day or none.
 */
package br.com.calvizo.app

import java.time.LocalDate

data class SummaryBreakdownR344(
    val day: LocalDate?,
    val provider: String,
    val metrics: List<SummaryMetricR344>,
)
