package br.com.calvizo.app

object WorkdayFinanceProjectionR345 {
    fun total(
        financial: FinancialPeriodReport,
        workday: WorkdayProfitabilityRow
    ): WorkdayProfitabilityRow {
        // Partial history, duplicate rows or missing fares clear the revenue,
        // so no net or per-km figure is drawn from it. Otherwise the row is
        // returned unchanged.
        val partial = financial.financialHistoryPartial ||
            financial.duplicateFinancialRows > 0 ||
            financial.completedTotals.missingFares > 0
        return if (partial) workday.copy(revenue = null) else workday
    }
}
