package br.com.calvizo.app

object OfferFreshness {
    // Ofertas salvas há mais tempo que isso deixam de ser consideradas recentes.
    const val VALID_FOR_MS = 10 * 60 * 1000L

    /**
     * Positive, not in the future, and under ten minutes old.
     */
    fun isFresh(savedAtMs: Long, nowMs: Long = System.currentTimeMillis()): Boolean =
        savedAtMs > 0 && nowMs >= savedAtMs && nowMs - savedAtMs < VALID_FOR_MS
}
