/*
 * Holds one confirmed private trip with its amount, optional distance, time, cost and profit, and
 * optional return, payment-phase and refund details.
 */
package br.com.calvizo.app

/**
 * Data class equality and copy use every constructor property; omitted optional fields default to
 * null, except refundedAmount (0.0) and the four non-null flags (false).
 */
data class PrivateTripEntry(
    val id: String,
    val confirmedAt: Long,
    val amount: Double,
    val km: Double?,
    val minutes: Double?,
    val cost: Double?,
    val extras: Double?,
    val profit: Double?,
    val returnDistanceKm: Double? = null,
    val returnDurationMinutes: Double? = null,
    val returnDistanceEstimated: Boolean = false,
    val returnTimeEstimated: Boolean = false,
    val costReferenceMonth: String? = null,
    val tripId: String? = null,
    val paymentPhase: PrivateTripPaymentPhaseR354? = null,
    val closesTrip: Boolean? = null,
    val approvedAmount: Double? = null,
    val quoteRevision: Int? = null,
    val refundedAmount: Double = 0.0,
    val adjustmentApplied: Boolean = false,
    val adjustmentKind: String? = null,
    val replenishesRefund: Boolean = false
)
