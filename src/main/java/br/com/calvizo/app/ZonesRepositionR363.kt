/*
 * Holds one zone-to-zone reposition with its duration, cost in cents and observation time.
 */
package br.com.calvizo.app

data class ZonesRepositionR363(
    val fromZoneId: String,
    val toZoneId: String,
    val minutes: Double,
    val costCents: Long,
    val observedAt: Long,
    val maximumAgeMillis: Long = 30 * 60_000L
) {
    /**
     * Fails for future observations or ones older than maximumAgeMillis, 30 minutes by default.
     */
    fun valid(now: Long): Boolean =
        minutes.isFinite() &&
            minutes >= 0.0 &&
            costCents >= 0L &&
            observedAt > 0L &&
            observedAt <= now &&
            maximumAgeMillis > 0L &&
            now - observedAt <= maximumAgeMillis
}
