/*
 * Turns summary panel data into a sanitized shortcut snapshot, or an empty default one when not
 * allowed or without data. The last offer keeps only a known platform, with its amounts in whole
 * cents.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode

internal object FloatingHubPanelSnapshotAdapter {
    /**
     * Negative, NaN or infinite input gives null. 12.345 scales to 1234.5 and rounds HALF_UP to
     * 1235, and a value past Long range makes longValueExact throw, which also gives null.
     */
    private fun cents(value: Double?): Long? = value
        ?.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
        ?.let {
            runCatching {
                BigDecimal.valueOf(it)
                    .movePointRight(2)
                    .setScale(0, RoundingMode.HALF_UP)
                    .longValueExact()
            }.getOrNull()
        }

    fun snapshot(
        data: FloatingHubSummaryRules.PanelData?,
        allowed: Boolean
    ): FloatingBrandShortcutRules.PanelSnapshot {
        if (!allowed || data == null) return FloatingBrandShortcutRules.PanelSnapshot()
        val offer = data.lastOffer?.let { offer ->
            val provider = when (offer.platform) {
                "Uber" -> FloatingBrandShortcutRules.Provider.UBER
                "99" -> FloatingBrandShortcutRules.Provider.NINETY_NINE
                else -> null
            } ?: return@let null
            FloatingBrandShortcutRules.LastOffer(
                provider,
                cents(offer.fare),
                cents(offer.perKm),
                offer.eventAt,
                FloatingBrandShortcutRules.OfferState.REGISTERED
            )
        }
        return FloatingBrandShortcutRules.sanitize(
            FloatingBrandShortcutRules.PanelSnapshot(
                data.day,
                null,
                data.completedRecorded,
                offer,
                data.acceptedRecorded
            )
        )
    }
}
