/*
 * Pairs a provider name with its report totals as a value.
 */
package br.com.calvizo.app

data class ReportProviderTotalsR363(val provider: String, val totals: ReportTotalsR363)
