/*
 * Picks a window id from an ordered list, preferring earlier ids unless a rejection put them in a
 * 900 ms retry delay, and falling back to a confirmed id. Each choose call stores the order and
 * drops state for ids no longer listed. rejected starts a delay and clears a matching confirmed
 * id, while confirmed records the id and clears its delay and signatures. offerContentChanged lets
 * a new content signature end an earlier id's delay early; windowChanged and reset clear state.
 */
package br.com.calvizo.app

class OfferWindowSelection {
    private var ready: Int? = null
    private val retryAfter = mutableMapOf<Int, Long>()
    private val contentSignatures = mutableMapOf<Int, MutableSet<Int>>()
    private var ordered: List<Int> = emptyList()

    fun choose(orderedIds: List<Int>, now: Long, lockedId: Int? = null): Int? {
        ordered = orderedIds.toList()
        // retainAll on the key view removes entries for ids that are no longer offered.
        retryAfter.keys.retainAll(orderedIds.toSet())
        contentSignatures.keys.retainAll(orderedIds.toSet())
        if (ready !in orderedIds) ready = null
        if (lockedId != null && lockedId in orderedIds) {
            // When locked, an earlier id wins only if it has no retry entry at all, even an
            // expired one; for example, with order [3,5,7], lock 7 and 3 rejected, 5 is returned
            // if it was never rejected.
            return orderedIds.takeWhile { it != lockedId }.firstOrNull { retryAfter[it] == null } ?: lockedId
        }
        val confirmed = ready
        if (confirmed != null) return orderedIds.takeWhile { it != confirmed }
            .firstOrNull { retryAfter[it].let { until -> until == null || now >= until } } ?: confirmed
        // Without a confirmed id, the first id whose delay has passed wins, and a never-rejected
        // id counts as 0. If id 4 was rejected at 1000, it is skipped at 1899 and eligible at
        // 1900; null means every id is waiting.
        return orderedIds.firstOrNull { now >= (retryAfter[it] ?: 0L) }
    }

    fun rejected(id: Int, now: Long) {
        retryAfter[id] = now + RETRY_MS
        if (ready == id) ready = null
    }

    fun confirmed(id: Int) {
        ready = id
        retryAfter.remove(id)
        contentSignatures.remove(id)
    }

    /**
     * This is true only for an id that has a live retry entry and sits before selected in the
     * order from the last choose call.
     */
    fun needsContentHint(id: Int, selected: Int): Boolean =
        id >= 0 &&
            selected in ordered &&
            retryAfter.containsKey(id) &&
            ordered.takeWhile { it != selected }.contains(id)

    fun offerContentChanged(id: Int, selected: Int, signature: Int): Boolean {
        if (!needsContentHint(id, selected)) return false
        val signatures = contentSignatures.getOrPut(id) { mutableSetOf() }
        // At most four distinct content signatures may lift the retry delay of a window.
        if (signature in signatures || signatures.size >= 4) return false
        // Removing the retry entry makes the id eligible again on the next choose.
        signatures += signature
        retryAfter.remove(id)
        return true
    }

    fun windowChanged(id: Int) {
        retryAfter.remove(id)
        contentSignatures.remove(id)
    }

    fun reset() {
        ready = null
        retryAfter.clear()
        contentSignatures.clear()
        ordered = emptyList()
    }

    companion object {
        private const val RETRY_MS = 900L
    }
}
