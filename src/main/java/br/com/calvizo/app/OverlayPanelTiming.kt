package br.com.calvizo.app

object OverlayPanelTiming {
    /** Returns the display latency when the tokens match and it is at most two minutes; otherwise null. */
    fun duration(offerToken: Long, publishedToken: Long, publishedAt: Long, shownAt: Long): Long? =
        if (offerToken <= 0L || offerToken != publishedToken || publishedAt < 0L || shownAt < publishedAt) {
            null
        } else {
            (shownAt - publishedAt).takeIf { it <= 120_000L }
        }
}
