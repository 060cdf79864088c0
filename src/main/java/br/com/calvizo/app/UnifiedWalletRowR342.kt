package br.com.calvizo.app

data class UnifiedWalletRowR342(
    val identity: String,
    val detail: FinancialPeriodDetail,
    val snapshotDecision: DecisionHistoryEntry?,
    val offeredAmount: Double?,
    val receivedAmount: Double?,
    val receivedAt: Long?,
    val filters: Set<UnifiedWalletFilterR342>,
    val sourceConflict: Boolean,
    val pendingCompletion: Boolean,
    val receiptUnavailable: Boolean = false,
) {
    /**
     * Receipt counts only with both amount and time present and not flagged unavailable.
     */
    val receivedConfirmed: Boolean
        get() = !receiptUnavailable && receivedAmount != null && receivedAt != null
    val lifecycleState: String
        get() = detail.lifecycleState
    val lifecycleAt: Long?
        get() = detail.lifecycleAt
}
