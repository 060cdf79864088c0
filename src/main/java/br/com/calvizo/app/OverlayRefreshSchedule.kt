package br.com.calvizo.app

/** Keeps the earliest pending overlay refresh time; requests that are not reader updates wait 150 ms. */
class OverlayRefreshSchedule {
    private var deadline: Long? = null

    /**
     * Returns the new deadline only when it moves earlier; otherwise null.
     */
    fun request(now: Long, readerUpdate: Boolean): Long? {
        require(now >= 0)

        // Saturates so a timestamp near Long.MAX_VALUE cannot overflow.
        val next = if (readerUpdate) now else now.coerceAtMost(Long.MAX_VALUE - 150) + 150
        val current = deadline
        // A pending refresh that is due no later than this one already covers it.
        if (current != null && current <= next) return null

        deadline = next
        return next
    }

    /**
     * Until this is called, later requests are compared against the old deadline.
     */
    fun consumed() {
        deadline = null
    }

}
