/*
 * Aggregated ride totals whose profit exists only when no revenue or cost is missing.
 */
package br.com.calvizo.app

import java.math.BigDecimal

data class ZonesTotalsR363(
    val rides: Int,
    val knownNetRevenueCents: Long,
    val missingRevenue: Int,
    val knownCostCents: Long,
    val missingCosts: Int,
    val refundsCents: Long,
    val km: BigDecimal?,
    val observedMillis: Long?,
    val drivenKm: BigDecimal?,
    val unknownRideCounts: Int = 0
) {
    /**
     * subtractExact throws ArithmeticException on Long overflow.
     */
    val profitCents: Long? get() = if (missingRevenue != 0 || missingCosts != 0) null else Math.subtractExact(knownNetRevenueCents, knownCostCents)
}
