/*
 * Flags report periods whose choice history may be incomplete, and lists the local days that have
 * any recorded decision, completed-trip or pending-ride activity.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object FinancialReportAvailability {
    /**
     * 30 days in milliseconds: 2,592,000,000.
     */
    private const val RetentionWindowMillis = 30L * 24L * 60L * 60L * 1000L

    /**
     * A range starting 31 days before now counts as partial even when not marked.
     */
    fun choicePartial(range: FinancialPeriodRange, now: Long, markedPartial: Boolean): Boolean =
        markedPartial || range.startMillis < now - RetentionWindowMillis

    /**
     * Coverage adds two triggers: unknown history, or pruning reaching at or past the range start.
     */
    fun choicePartial(range: FinancialPeriodRange, now: Long, coverage: ChoiceHistoryCoverage): Boolean =
        coverage.unknown ||
            (range.startMillis < now - RetentionWindowMillis) ||
            coverage.prunedThrough?.let { range.startMillis <= it } == true

    /**
     * Null, zero, negative and unconvertible times are dropped; days are deduplicated and listed
     * newest first.
     */
    fun activityDays(
        decisions: List<DecisionHistoryEntry>,
        completed: List<TripResult>,
        pending: List<AcceptedRide>,
        zone: ZoneId,
    ): List<LocalDate> = (decisions.flatMap { listOf(it.eventAt, it.decidedAt) } +
            completed.flatMap { listOf(it.acceptedAt, it.completedAt) } +
            // Pending rides prefer the ride's own positive acceptance time.
            pending.map { ride -> ride.ride.acceptedAt?.takeIf { it > 0 } ?: ride.acceptedAt })
        .filterNotNull()
        .filter { it > 0 }
        .mapNotNull { runCatching { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }.getOrNull() }
        .distinct()
        .sortedDescending()
}
