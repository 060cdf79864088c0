/*
 * Pairs a receipt source with its refunded cents, delegating identity, trip and original cents to
 * that source.
 */
package br.com.calvizo.app

data class WalletRefundTargetR359(
    val snapshot: FinancialPeriodDetail,
    val source: WalletReceiptSourceR359,
    val refundedCents: Long,
    val journalFingerprint: String,
    val quoteRevision: Int? = null
) {
    val identity: String get() = source.identity
    val tripId: String? get() = source.tripId
    val originalCents: Long get() = source.originalCents
    /**
     * For example, 5000 original with 1200 refunded gives 3800.
     */
    val remainingCents: Long get() = originalCents - refundedCents
}
