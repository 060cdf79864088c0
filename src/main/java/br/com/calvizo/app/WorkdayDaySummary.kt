/*
 * Folds a day's operations into the record itself: the first operation supplies the start values,
 * the last one the end values, and paused time is summed. An open operation leaves both end fields
 * null.
 */
package br.com.calvizo.app

// Collapses a day's operations into a single record without operations.
object WorkdayDaySummary {
    fun record(saved: WorkdayRecord) = saved.copy(
        initial = saved.operations.firstOrNull()?.initial ?: saved.initial,
        final = when {
            saved.hasOpenOperation -> null
            saved.operations.isNotEmpty() -> saved.operations.last().final
            else -> saved.final
        },
        startedAt = saved.operations.firstOrNull()?.startedAt ?: saved.startedAt,
        endedAt = when {
            saved.hasOpenOperation -> null
            // A last operation with no end time falls back to the record's own endedAt.
            saved.operations.isNotEmpty() -> saved.operations.last().endedAt
                ?: saved.endedAt
            else -> saved.endedAt
        },
        operations = emptyList(),
        operationPausedMillis = saved.operations.sumOf { it.pausedMillis } +
            saved.operationPausedMillis
    )
}
