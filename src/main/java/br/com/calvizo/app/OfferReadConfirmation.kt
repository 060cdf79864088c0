package br.com.calvizo.app

/** Publishes an OCR offer only once the same card has been seen for at least CONFIRM_MS. */
class OfferReadConfirmation {
    private var candidate: ExtractedOffer? = null
    private var candidateAt = 0L
    private var confirmedIdentity: ExtractedOffer? = null
    private var missingAt: Long? = null
    var firstSeenAt = 0L
        private set
    var published: ExtractedOffer? = null
        private set

    fun matches(offer: ExtractedOffer): Boolean = OfferIdentityRules.sameCard(offer, confirmedIdentity)
    /** When two different snapshots show the same card, the earlier one is
    recorded as a separate observation at [observedAt]. */
    fun primeIndependent(previous: ExtractedOffer, current: ExtractedOffer, observedAt: Long): Boolean {
        if (!OfferIdentityRules.sameCard(previous, current)) return false
        // Starts the candidate timer at observedAt, so a later observe of the current card can
        // confirm once CONFIRM_MS has passed.
        observe(previous.copy(grade = null), observedAt)
        return true
    }

    fun observe(offer: ExtractedOffer, now: Long): Boolean {
        // A gap of at least MISSING_MS since the first miss drops all state before this read; a
        // shorter gap resumes.
        missingAt?.let { if (now - it >= MISSING_MS) reset() }
        missingAt = null
        // A new card restarts timing and is never published on its first frame.
        val changed = !OfferIdentityRules.sameCard(offer, candidate)
        if (changed) {
            candidate = offer
            candidateAt = now
            firstSeenAt = now
            return false
        } else candidate = OfferIdentityRules.identity(offer, candidate)
        // An already confirmed card is published again at once, without waiting.
        if (matches(offer)) {
            published = offer
            confirmedIdentity = OfferIdentityRules.identity(offer, confirmedIdentity)
            return true
        }
        // Example: first seen at 1000, a read at 1100 returns false and a read at 1140 publishes.
        if (now - candidateAt < CONFIRM_MS) return false
        published = offer
        confirmedIdentity = candidate
        return true
    }

    fun missing(now: Long): Boolean {
        // Keeps the time of the first miss, so repeated misses do not push the deadline back.
        missingAt = missingAt ?: now
        if (now - requireNotNull(missingAt) < MISSING_MS) return false
        reset()
        return true
    }

    fun reset() {
        candidate = null; confirmedIdentity = null; published = null; candidateAt = 0L; firstSeenAt = 0L
        missingAt = null
    }

    companion object {
        const val CONFIRM_MS = 140L
        /** Normal common-offer persistence. */
        const val MISSING_MS = 900L
        const val OCR_INTERVAL_MS = 550L
        const val OCR_TIMEOUT_MS = 3_000L
        /** Safety timeout for a whole recognition attempt. */
        const val OCR_JOB_TIMEOUT_MS = 12_000L
    }
}
