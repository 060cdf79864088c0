/*
 * Tracks the chosen period kind and anchor date across page visits. onPage keeps or seeds the
 * state on "historico" and "diario", keeps it on "lancamento" only while open, and resets it on
 * any other page.
 */
package br.com.calvizo.app

import java.time.LocalDate

data class FinancialReportVisitState(
    val kind: String = FinancialPeriodKind.DAY.name,
    val anchor: String? = null,
    val open: Boolean = false,
) {
    fun onPage(page: String, today: LocalDate): FinancialReportVisitState = when {
        page in setOf("historico", "diario") ->
            copy(anchor = anchor ?: today.toString(), open = true)
        open && page == "lancamento" -> this
        else -> FinancialReportVisitState()
    }

    /**
     * A null or unparsable anchor falls back to today.
     */
    fun date(today: LocalDate): LocalDate = runCatching { LocalDate.parse(anchor) }.getOrDefault(today)
    fun periodKind(): FinancialPeriodKind =
        runCatching { FinancialPeriodKind.valueOf(kind) }.getOrDefault(FinancialPeriodKind.DAY)
}
