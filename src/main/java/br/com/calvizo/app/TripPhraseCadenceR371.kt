/*
 * Decides when a trip phrase is due and which one to say. due arms on its first eligible call and
 * later reports due once elapsed is at least 600000 past the anchor and has reached retryAt. A new
 * account, time going backwards, ineligibility or a negative elapsed resets all state. candidate
 * draws from a shuffled bag, dispatched removes the spoken id and re-anchors, and attempted pushes
 * the next retry 600000 later.
 */
package br.com.calvizo.app

import kotlin.random.Random

class TripPhraseCadenceR371(private val random: Random = Random.Default) {
    private var armed = false
    private var anchor = 0L
    private var observed = 0L
    private var retryAt = 0L
    private var owner: String? = null
    private var last: String? = null
    private val bag = mutableListOf<String>()

    fun reset() {
        armed = false
        anchor = 0L
        observed = 0L
        retryAt = 0L
        owner = null
        last = null
        bag.clear()
    }
    fun due(account: String?, eligible: Boolean, elapsed: Long): Boolean {
        if (!eligible || elapsed < 0L) return false.also { reset() }
        // The first call after any reset only arms and records the anchor, so a phrase is never
        // due on that call.
        if (!armed || owner != account || elapsed < observed) {
            reset()
            armed = true
            owner = account
            anchor = elapsed
            observed = elapsed
            return false
        }
        observed = elapsed
        return elapsed - anchor >= 600_000L && elapsed >= retryAt
    }
    fun candidate(weatherAvailable: Boolean): String {
        // all is true for an empty bag, so the bag refills when it is empty or holds only an
        // unusable weather entry.
        if (bag.all { it == "weather" && !weatherAvailable }) {
            bag.clear()
            bag += (TripReminderRules.periodicMotivationalPt.indices.map { "motivation:$it" }) +
                listOf("greeting", "time", "weather")
            bag.shuffle(random)
            // If the shuffled first entry equals the last phrase spoken, it moves to the end to
            // avoid an immediate repeat.
            if (bag.firstOrNull() == last && bag.size > 1) bag += bag.removeAt(0)
        }
        return bag.first { !(it == "weather" && !weatherAvailable) && it != last }
    }
    fun dispatched(id: String, elapsed: Long) {
        if (!armed || elapsed < observed) return
        bag.remove(id)
        last = id
        anchor = elapsed
        observed = elapsed
    }
    fun attempted(elapsed: Long) {
        if (armed && elapsed >= observed) retryAt = elapsed + 600_000L
    }
    /**
     * A motivation id maps to its index; if the text after the colon is not a number, the index
     * becomes -1.
     */
    fun announcement(id: String) = if (id.startsWith("motivation:"))
        TripReminderRules.Due(0, "motivation", id.substringAfter(':').toIntOrNull() ?: -1)
    else TripReminderRules.Due(0, id)
}
