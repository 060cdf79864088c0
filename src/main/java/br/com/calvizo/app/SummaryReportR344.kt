/*
 * Bundles a range, a nullable provider, metrics, two breakdown lists, available providers and
 * notices, which default to empty.
 */
package br.com.calvizo.app

data class SummaryReportR344(
    val range: FinancialPeriodRange,
    val provider: String?,
    val metrics: List<SummaryMetricR344>,
    val providerRows: List<SummaryBreakdownR344>,
    val dayProviderRows: List<SummaryBreakdownR344>,
    val availableProviders: List<String>,
    val notices: List<String> = emptyList()
)
