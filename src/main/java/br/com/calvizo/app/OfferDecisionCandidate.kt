/*
 * Holds one live offer candidate plus up to four retired ones stamped with their invalidation
 * time, so a click arriving just after the candidate changed can still be tied to it. observe
 * refreshes or replaces the live candidate, get returns it within 8,500 ms, forEvent searches live
 * and retired candidates for an event within 2,000 ms, and missingReason names the first field
 * that stops get from matching.
 */
package br.com.calvizo.app

import java.util.ArrayDeque

class OfferDecisionCandidate {
    data class Candidate(val pkg: String, val token: Long, val offer: ExtractedOffer, val seen: Long, val owner: String?, val window: Int = -1, val firstSeen: Long = seen)
    private data class Retired(val candidate: Candidate, val invalidatedAt: Long)
    private var value: Candidate? = null
    private val recent = ArrayDeque<Retired>()

    private fun retire(at: Long?) {
        // A candidate is kept only when a time is given and it is not earlier than its last
        // sighting; the oldest entries are dropped beyond four.
        value?.let { old -> at?.takeIf { it >= old.seen }?.let { recent.addLast(Retired(old, it)) } }
        while (recent.size > 4) recent.removeFirst()
    }

    fun observe(pkg: String, token: Long, offer: ExtractedOffer, now: Long, owner: String?, window: Int = -1) {
        val old = value
        // Matching identity keeps firstSeen, so sightings at 1000 and 3000 give firstSeen 1000 and
        // seen 3000.
        val same = old?.pkg == pkg && old.token == token && old.owner == owner && old.window == window
        if (!same) retire(now)
        value = Candidate(pkg, token, offer, now, owner, window, if (same) old.firstSeen else now)
    }

    fun get(
        pkg: String,
        now: Long,
        owner: String?,
        window: Int? = null
    ): Candidate? =
        value?.takeIf {
            it.owner == owner &&
                it.pkg == pkg &&
                (window == null || it.window == window) &&
                now >= it.seen &&
                now - it.seen <= 8_500
        }

    fun forEvent(pkg: String, window: Int, owner: String?, eventAt: Long, now: Long): Candidate? {
        // The event must lie 0 to 2,000 ms before now.
        if (eventAt < 0 || now < eventAt || now - eventAt > 2_000) return null
        // Entries invalidated more than 2,000 ms before now can no longer match.
        while (recent.isNotEmpty() && now - recent.first().invalidatedAt > 2_000) recent.removeFirst()
        fun matches(c: Candidate) =
            c.pkg == pkg &&
                c.window == window &&
                c.owner == owner &&
                eventAt >= c.firstSeen &&
                eventAt <= c.seen + 8_500
        val active = listOfNotNull(value).filter(::matches)
        // A retired candidate counts only if the event happened before it was invalidated.
        val historical = recent.filter { eventAt <= it.invalidatedAt && matches(it.candidate) }.map { it.candidate }
        // Copies sharing a token collapse to one; two different tokens leave the event ambiguous
        // and yield null.
        return (active + historical).distinctBy { it.token }.singleOrNull()
    }

    fun missingReason(
        pkg: String,
        window: Int,
        owner: String?,
        now: Long
    ): String {
        val v = value ?: return "none"
        return when {
            v.owner != owner -> "owner"
            v.pkg != pkg -> "provider"
            v.window != window -> "window"
            now < v.seen || now - v.seen > 8_500 -> "age"
            else -> "event"
        }
    }

    /**
     * A differing offer retires the current one and leaves no live candidate.
     */
    fun changing(offer: ExtractedOffer, now: Long? = null) {
        if (value?.offer != offer) {
            retire(now)
            value = null
        }
    }

    fun clear(now: Long? = null) {
        retire(now)
        value = null
        // Without a time the history is wiped too, since nothing could be retired.
        if (now == null) recent.clear()
    }
}
