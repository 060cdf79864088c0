/*
 * Holds a report's totals, with money amounts as whole cents in Long and nullable fields for
 * figures that could not be computed. Ride count, distance and worked time sit alongside them. Net
 * revenue is worked out on each read rather than stored.
 */
package br.com.calvizo.app

import java.math.BigDecimal

data class ReportTotalsR363(
    val revenueCents: Long?,
    val revenueBase: ReportMoneyBaseR363,
    val grossRevenueCents: Long?,
    val reportedRevenueCents: Long,
    val feesCents: Long?,
    val revenueRefundCents: Long?,
    val operatingCostCents: Long?,
    val paidExpensesCents: Long?,
    val reservesCents: Long?,
    val costsAndDiscountsCents: Long?,
    val profitCents: Long?,
    val receivedCents: Long?,
    val pendingCents: Long?,
    val cashNetCents: Long?,
    val openingReceivableCents: Long?,
    val oldServiceReceiptsCents: Long?,
    val rideCount: Int,
    val km: BigDecimal?,
    val workedMillis: Long?,
    val partial: Boolean,
    val empty: Boolean,
    val reportedFeesCents: Long? = null,
    val unknownRideCount: Int = 0,
    val workedKm: BigDecimal? = null,
    val workedCostCents: Long? = null,
) {
    /**
     * Null if revenue, fees or refunds is null; for example 10000 − 1500 − 500 gives 8000 cents.
     */
    val netRevenueCents: Long?
        get() = revenueCents?.let { gross ->
            val fees = feesCents ?: return@let null
            val refunds = revenueRefundCents ?: return@let null
            // subtractExact throws ArithmeticException on Long overflow instead of wrapping
            // around.
            Math.subtractExact(Math.subtractExact(gross, fees), refunds)
        }
}
