/*
 * Holds a trip's payment totals, where each amount is nullable and can be absent on its own,
 * beside availability, settlement and receipt flags.
 */
package br.com.calvizo.app

data class PrivateTripPaymentSummaryR354(
    val available: Boolean,
    val approvedAmount: Double?,
    val minimumAdvance: Double?,
    val requestedAdvance: Double?,
    val receivedAdvance: Double?,
    val receivedSettlement: Double?,
    val receivedTotal: Double?,
    val balance: Double?,
    val settled: Boolean,
    val hasReceipts: Boolean,
)
