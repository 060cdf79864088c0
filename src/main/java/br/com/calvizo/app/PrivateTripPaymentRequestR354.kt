/*
 * One payment entry for a trip and phase; km, minutes, cost and extras may be left out and default
 * to null.
 */
package br.com.calvizo.app

data class PrivateTripPaymentRequestR354(
    val tripId: String,
    val requestId: String,
    val phase: PrivateTripPaymentPhaseR354,
    val amount: Double,
    val at: Long,
    val confirmed: Boolean,
    val km: Double? = null,
    val minutes: Double? = null,
    val cost: Double? = null,
    val extras: Double? = null,
)
