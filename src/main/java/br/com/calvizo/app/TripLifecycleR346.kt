/*
 * Checks trip rows from two driver-app providers and moves them through ACCEPTED, then IN_TRIP,
 * then COMPLETED or CANCELLED. A Link ties a row to the Scope it was seen under and to the
 * elapsed-clock time of that observation. current decides whether a link and a new observation
 * still belong to that scope and are fresh enough. advance calls current first, then checks that
 * the transition is legal, then stamps a wall-clock time on the new row and re-validates it.
 */
package br.com.calvizo.app

import kotlin.math.abs

object TripLifecycleR346 {
    enum class State { ACCEPTED, IN_TRIP, COMPLETED, CANCELLED }

    data class Row(
        val id: String,
        val provider: String,
        val state: State,
        val acceptedAt: Long,
        val startedAt: Long? = null,
        val endedAt: Long? = null
    )

    data class Scope(
        val owner: String,
        val provider: String,
        val window: Int,
        val binding: Long,
        val bootEpoch: Long
    )

    data class Snapshot(val rows: List<Row>, val available: Boolean)
    data class Link(val row: Row, val scope: Scope, val observedAt: Long)

    const val MAX_ROWS = 64
    /**
     * Twelve hours, which is 43,200,000 ms.
     */
    const val MAX_AGE_MS = 12 * 60 * 60_000L

    fun valid(row: Row): Boolean {
        if (row.provider !in setOf("com.ubercab.driver", "com.app99.driver")) return false
        val trip = row.id.substringAfterLast(':').toLongOrNull() ?: return false
        // The id must be exactly the provider, a colon and a positive number, such as
        // "com.app99.driver:42"; "com.app99.driver:042" parses to 42 but fails the equality.
        if (trip <= 0L || row.id != "${row.provider}:$trip" || row.acceptedAt <= 0L) return false
        val started = row.startedAt
        if (started != null && started < row.acceptedAt) return false
        val ended = row.endedAt
        // An end time may not come before acceptance, nor before the start when a start is set.
        if (ended != null && ended < maxOf(row.acceptedAt, started ?: 0L)) return false
        return when (row.state) {
            State.ACCEPTED -> started == null && ended == null
            State.IN_TRIP -> started != null && ended == null
            State.COMPLETED -> started != null && ended != null
            State.CANCELLED -> ended != null
        }
    }

    /**
     * The observation may be at most 3,000 ms old on the elapsed clock and no earlier than the
     * link's own observation; now minus elapsed estimates the boot time and must be within 30,000
     * ms of bootEpoch.
     */
    fun current(link: Link, scope: Scope, observedAt: Long, now: Long, elapsed: Long): Boolean =
        valid(link.row) && link.scope == scope && scope.owner.isNotBlank() &&
            scope.window >= 0 && scope.binding >= 0L && now >= link.row.acceptedAt &&
            now - link.row.acceptedAt <= MAX_AGE_MS && elapsed >= observedAt &&
            observedAt >= link.observedAt && elapsed - observedAt <= 3_000L &&
            abs((now - elapsed) - scope.bootEpoch) <= 30_000L

    fun advance(link: Link, scope: Scope, state: State, observedAt: Long, now: Long, elapsed: Long): Link? {
        if (!current(link, scope, observedAt, now, elapsed)) return null
        // Repeating the same state returns the link unchanged, so observedAt is not moved forward.
        if (link.row.state == state) return link
        val legal = when (link.row.state) {
            State.ACCEPTED -> state == State.IN_TRIP || state == State.CANCELLED
            State.IN_TRIP -> state == State.COMPLETED || state == State.CANCELLED
            else -> false
        }
        if (!legal) return null
        // Back-dates the wall clock by the observation's age: now 1,000,000, elapsed 50,000 and
        // observedAt 48,000 give 998,000.
        val occurredAt = now - (elapsed - observedAt)
        if (occurredAt < maxOf(link.row.acceptedAt, link.row.startedAt ?: 0L)) return null
        val next = when (state) {
            State.IN_TRIP -> link.row.copy(state = state, startedAt = occurredAt)
            State.COMPLETED, State.CANCELLED -> link.row.copy(state = state, endedAt = occurredAt)
            // This is never reached, because no legal transition targets ACCEPTED.
            State.ACCEPTED -> return null
        }
        return Link(next, scope, observedAt).takeIf { valid(next) }
    }
}
