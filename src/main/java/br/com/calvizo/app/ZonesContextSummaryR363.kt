/*
 * Holds one context's per-zone ride totals and derives profit per hour and per kilometre, plus
 * Portuguese display text.
 */
package br.com.calvizo.app

import java.math.BigDecimal

data class ZonesContextSummaryR363(
    val zoneId: String?,
    val label: String,
    val context: ZonesContextR363,
    val rides: Int, val days: Int, val netRevenueCents: Long?, val costCents: Long?, val refundsCents: Long,
    val profitCents: Long?, val rideKm: BigDecimal?, val observedMillis: Long?, val missingCosts: Int,
    val missingRevenue: Int, val missingKm: Int, val qualified: Boolean, val favorite: Boolean,
    val blocked: Boolean, val reasonCodes: List<String>, val unknownRideCounts: Int = 0
) {
    /**
     * Null when profit is unknown or observed time is not positive; for example, 5000 cents over
     * 1,800,000 ms gives 10000 cents per hour.
     */
    val profitCentsPerHour: Double? get() = profitCents?.let { p -> observedMillis?.takeIf { it > 0 }?.let { p * 3_600_000.0 / it } }
    val profitCentsPerKm: Double? get() = profitCents?.let { p -> rideKm?.takeIf { it.signum() > 0 }?.let { p / it.toDouble() } }
    /**
     * Any positive unknownRideCounts replaces the ride count with a not-informed notice.
     */
    val basis: String get() = if (unknownRideCounts > 0) "Quantidade de corridas não informada · $days dias" else "$rides corridas em $days dias"
    /**
     * Favorite takes precedence over qualified.
     */
    val classification: String get() = when { favorite -> "Minha preferência"; qualified -> "Sugestão pelo histórico"; else -> "Em observação" }
}
