package br.com.calvizo.app

import kotlin.ranges.coerceIn

/**
 * Keeps a recognized offer visible for a hold period. The expiry timer
 * restarts once the overlay actually draws the card.
 */
class OfferResultHold {
    var expiresAt = 0L
        private set
    private var token = 0L
    private var duration = DURATION_MS
    private var displayed = false

    fun clear() {
        token = 0L
        expiresAt = 0L
        displayed = false
    }

    /** Keeps a live offer visible while its token continues.
    Once the offer is no longer live, its hold is allowed to finish normally. */
    fun visible(offerToken: Long, live: Boolean, allowed: Boolean, now: Long, durationMs: Long = DURATION_MS): Boolean =
        if (!allowed || offerToken <= 0L) { clear(); false } else {
        // Resolve liveness before expiry: a live offer is never treated as expired.
            if (live) {
            // Only a new token starts a hold; repeated live calls with the same token keep the
            // existing expiry.
            if (token != offerToken) {
                token = offerToken
                // Example: 30000 becomes 20500 and 5000 becomes 8000.
                duration = durationMs.coerceIn(8_000L, 20_500L)
                expiresAt = now + duration
                displayed = false
            }
            true
            } else token == offerToken && now < expiresAt
        }

    fun displayed(offerToken: Long, now: Long) {
        // Only the first draw of the current token restarts the timer.
        if (token != offerToken || displayed) return
        // Example: accepted at 0 with 8500 and drawn at 1200 gives an expiry of 9700.
        expiresAt = now + duration
        displayed = true
    }

    companion object {
        const val DURATION_MS = 8_500L
    }
}
