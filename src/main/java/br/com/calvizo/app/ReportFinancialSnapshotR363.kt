/*
 * Holds one report period's results as a single immutable value: overall totals, per-provider
 * totals, rows, services, cash events, work intervals, appointments and notes, plus duplicate and
 * conflict counts.
 */
package br.com.calvizo.app

/**
 * When omitted, journeyTotals and originalServices take the values passed for totals and services.
 */
data class ReportFinancialSnapshotR363(
    val range: FinancialPeriodRange,
    val cutoff: Long,
    val totals: ReportTotalsR363,
    val providers: List<ReportProviderTotalsR363>,
    val rows: List<ReportFinancialRowR363>,
    val services: List<ReportServiceR363>,
    val cashEvents: List<ReportCashEventR363>,
    val workIntervals: List<ReportWorkIntervalR363>,
    val appointments: List<ReportAppointmentR363>,
    val notes: List<String>,
    val duplicateCount: Int = 0,
    val conflictCount: Int = 0,
    val provider: String? = null,
    val event: String? = null,
    val receivables: List<ReportReceivableR363> = emptyList(),
    val journeyTotals: ReportTotalsR363 = totals,
    val originalServices: List<ReportServiceR363> = services,
) {
    /**
     * These getters read from totals, not journeyTotals, and pass its nullable cent values through
     * unchanged.
     */
    val partial: Boolean get() = totals.partial
    val empty: Boolean get() = totals.empty
    val revenueCents: Long? get() = totals.revenueCents
    val profitCents: Long? get() = totals.profitCents
    val receivedCents: Long? get() = totals.receivedCents
    val pendingCents: Long? get() = totals.pendingCents
    val cashNetCents: Long? get() = totals.cashNetCents
}
