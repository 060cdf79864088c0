/*
 * Immutable wallet receipt record holding identity, time, cents, optional trip context and
 * fingerprint.
 */
package br.com.calvizo.app

data class WalletReceiptSourceR359(
    val identity: String,
    val receivedAt: Long,
    val originalCents: Long,
    val packageName: String?,
    val tripId: String?,
    val phase: PrivateTripPaymentPhaseR354?,
    val fingerprint: String
)
