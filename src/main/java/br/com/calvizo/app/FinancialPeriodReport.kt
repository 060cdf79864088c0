/*
 * Holds one period's report rows, split into groups by outcome and date, plus accepted and
 * completed totals and flags for partial history. The counts are derived from the list sizes, and
 * callers choose the row list that matches a date basis.
 */
package br.com.calvizo.app

data class FinancialPeriodReport(
    val range: FinancialPeriodRange,
    val acceptedRows: List<FinancialPeriodDetail>,
    val declinedRows: List<FinancialPeriodDetail>,
    val completedRows: List<FinancialPeriodDetail>,
    val pendingCompletionRows: List<FinancialPeriodDetail>,
    val unresolvedRows: List<FinancialPeriodDetail>,
    val details: List<FinancialPeriodDetail>,
    val otherDatePendingRows: List<FinancialPeriodDetail>,
    val unknownDateRows: List<FinancialPeriodDetail>,
    val acceptedTotals: FinancialPeriodTotals,
    val completedTotals: FinancialPeriodTotals,
    val financialHistoryPartial: Boolean,
    val choiceHistoryPartial: Boolean,
    val duplicateFinancialRows: Int,
    val unlinkedFinancialRows: Int,
    val workdays: WorkdayPeriodReport? = null,
    val expiredRows: List<FinancialPeriodDetail> = emptyList(),
    val cancelledRows: List<FinancialPeriodDetail> = emptyList(),
) {
    val accepted: Int get() = acceptedRows.size
    val declined: Int get() = declinedRows.size
    val expired: Int get() = expiredRows.size
    val cancelled: Int get() = cancelledRows.size
    /**
     * Unlike the other counts, this one keeps only rows with countAsRide, so it can be smaller
     * than completedRows.size.
     */
    val completed: Int get() = completedRows.count { it.countAsRide }

    /**
     * Because the when is exhaustive, any new basis value must be handled here before the code
     * compiles.
     */
    fun rows(basis: FinancialReportBasis): List<FinancialPeriodDetail> = when (basis) {
        FinancialReportBasis.ACCEPTANCE_DATE -> acceptedRows
        FinancialReportBasis.COMPLETION_DATE -> completedRows
    }

    /**
     * Passes completedTotals.knownGross through unchanged, including null.
     */
    val recordedCompletedGross: Double? get() = completedTotals.knownGross
}
