/*
 * Holds one operation's odometer readings, timestamps and saved cost per km. Duration subtracts
 * pauses from the start-to-end span, falling back to elapsedMillis when either timestamp is
 * missing.
 */
package br.com.calvizo.app

data class WorkdayOperation(
    val initial: Double, val `final`: Double, val startedAt: Long?,
    val endedAt: Long?, val elapsedMillis: Long,
    val costPerKmUsed: Double? = null, val pausedMillis: Long = 0L
) {
    val distance get() = WorkdayRules.difference(initial, `final`)
    val duration get() = if (startedAt != null && endedAt != null) endedAt - startedAt - pausedMillis else elapsedMillis
}
