/*
 * Derives the floating hub's summary figures, returning null for any count or offer the source
 * data cannot back. choices picks the last offer from filtered decision history and takes the
 * accepted count from the period timeline, while completedRecorded reads the completed count from
 * a financial report.
 */
package br.com.calvizo.app

object FloatingHubSummaryRules {
    data class LastOffer(val platform: String, val fare: Double?, val perKm: Double?, val eventAt: Long)
    data class Choices(val acceptedRecorded: Int?, val lastOffer: LastOffer?)
    data class PanelData(val day: String, val acceptedRecorded: Int?, val completedRecorded: Int?, val lastOffer: LastOffer?)

    /**
     * An absent schema passes; a present one needs a version from 1 to 3, so a present null
     * version fails.
     */
    fun supportedDecisionSchema(present: Boolean, version: Long?): Boolean =
        !present || version != null && version in 1L..3L

    fun choices(
        rows: List<DecisionHistoryEntry>,
        sourceComplete: Boolean,
        range: FinancialPeriodRange,
        now: Long
    ): Choices {
        if (!sourceComplete) return Choices(null, null)
        val retained = DecisionHistoryRules.retained(rows, now)
        // Last-offer candidates need a positive event time no later than now and one of the two
        // driver packages.
        val safe = retained.filter { row ->
            row.eventAt?.let { it > 0L && it <= now } == true &&
                row.packageName in setOf("com.ubercab.driver", "com.app99.driver")
        }
        val timeline = FinancialPeriodRules.build(retained, emptyList(), emptyList(), range)
        // Ties on event time go to the higher id.
        val latest = safe.maxWithOrNull(compareBy<DecisionHistoryEntry> { it.eventAt ?: 0L }.thenBy { it.id })
        val offer = latest?.let {
            LastOffer(
                platform = if (it.packageName == "com.ubercab.driver") "Uber" else "99",
                fare = it.fare?.takeIf { value -> value.isFinite() && value >= 0.0 },
                perKm = it.perKm?.takeIf { value -> value.isFinite() && value > 0.0 },
                eventAt = it.eventAt!!
            )
        }
        // Accepted counts are only trusted when no retained row lies in the future.
        val acceptedKnown = retained.all { row ->
            (row.eventAt == null || row.eventAt <= now) && (row.decidedAt == null || row.decidedAt <= now)
        }
        // Any accepted row without a usable date also voids the count.
        val acceptedRecorded = if (acceptedKnown && timeline.unknownDateRows.none { it.accepted }) {
            timeline.accepted
        } else null
        return Choices(acceptedRecorded, offer)
    }

    fun completedRecorded(report: FinancialPeriodReport, sourceComplete: Boolean): Int? =
        if (!sourceComplete || report.financialHistoryPartial || report.duplicateFinancialRows > 0 || report.completedRows.any {
                it.source != FinancialRecordSource.FINANCIAL_RECORD || it.completedAt == null
            }) null else report.completed
}
