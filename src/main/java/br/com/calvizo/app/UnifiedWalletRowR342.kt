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
    val lifecycleState: String?
        get() = detail.lifecycleState
    val lifecycleAt: Long?
        get() = detail.lifecycleAt
}

/**
 * A row can get a receipt recorded while it is an accepted platform ride not yet received, free of
 * source conflicts and not cancelled: the same conditions the receipt preparation insists on.
 */
fun walletRecordableR342(row: UnifiedWalletRowR342): Boolean {
    val detail = row.detail
    return detail.status == FinancialPeriodStatus.ACCEPTED_PENDING && detail.adjustmentKind == null &&
        !row.sourceConflict && !row.receivedConfirmed && !detail.completed &&
        detail.packageName != "drivemax.private" && detail.lifecycleState != "cancelled" &&
        (row.identity.startsWith("offer:") || row.identity.startsWith("unlinked:pending:"))
}
