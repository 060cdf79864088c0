/*
 * Models one day's work record, holding odometer readings, a running or paused timer and a list of
 * operations, and derives distance and durations from them at a caller-supplied time.
 */
package br.com.calvizo.app

data class WorkdayRecord(
    val day: String,
    val initial: Double,
    val final: Double? = null,
    val elapsedMillis: Long = 0L,
    val runningSince: Long? = null,
    val closings: Int = 0,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val revisions: List<WorkdayRevision> = emptyList(),
    val operationInitial: Double? = null,
    val operationStartedAt: Long? = null,
    val operations: List<WorkdayOperation> = emptyList(),
    val operationCostPerKm: Double? = null,
    val pausedAt: Long? = null,
    val operationPausedMillis: Long = 0L
) {
    val paused: Boolean get() = pausedAt != null
    /**
     * A paused operation counts as open even when runningSince is null.
     */
    val hasOpenOperation: Boolean get() = runningSince != null || paused
    /**
     * When operations exist, their distances are summed and initial/final are ignored; otherwise
     * distance exists only once a final reading is set.
     */
    val distance: Double? get() = if (operations.isEmpty()) final?.let { WorkdayRules.difference(initial, it) } else operations.sumOf { it.distance }

    fun elapsed(now: Long): Long = elapsedMillis + ((runningSince?.let { (now - it).coerceAtLeast(0L) }).orZero())

    /**
     * Cases are tried in order; for example, with no operations, startedAt=1000, endedAt=5000 and
     * operationPausedMillis=500 give 3500, and an end before startedAt gives null.
     */
    fun intervalMillis(now: Long): Long? = when {
        operations.isEmpty() && hasOpenOperation && final != null -> elapsed(now)
        operations.isNotEmpty() -> operations.sumOf { it.duration } + if (hasOpenOperation) activeOperationMillis(now) else 0L
        startedAt != null -> (endedAt ?: pausedAt ?: now.takeIf { runningSince != null })?.takeIf { it >= startedAt }?.let { it - startedAt - operationPausedMillis }
        else -> null
    }

    fun activeOperationMillis(now: Long): Long {
        val end = pausedAt ?: now
        val start = operationStartedAt ?: runningSince ?: end
        return (end - start - operationPausedMillis).coerceAtLeast(0L)
    }

    private fun Long?.orZero() = this ?: 0L
}
