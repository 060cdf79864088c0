/*
 * Holds one immutable snapshot of a draft: its stage and allowed stages, action flags for
 * continuing, receipts and confirming or unconfirming advance, settlement and schedule, nullable
 * money totals, field text and per-field errors.
 */
package br.com.calvizo.app

/**
 * With only id supplied, the defaults give stage 0 as the only allowed stage, home shown and every
 * action disabled.
 */
data class DraftR354(
    val id: String,
    val stage: Int = 0,
    val receiptsView: Boolean = false,
    val fields: Map<String, String> = emptyMap(),
    val allowedStages: Set<Int> = setOf(0),
    val canContinue: Boolean = false,
    val canOpenReceipts: Boolean = false,
    val canConfirmAdvance: Boolean = false,
    val canConfirmSettlement: Boolean = false,
    val canUnconfirmAdvance: Boolean = false,
    val canUnconfirmSettlement: Boolean = false,
    val canUnconfirmSchedule: Boolean = false,
    val advanceConfirmed: Boolean = false,
    val settlementConfirmed: Boolean = false,
    val scheduleConfirmed: Boolean = false,
    val showHome: Boolean = true,
    val busy: Boolean = false,
    val quoteTotal: Double? = null,
    val approvedTotal: Double? = null,
    val requestedAdvance: Double? = null,
    val receivedAdvance: Double? = null,
    val receivedSettlement: Double? = null,
    val receivedTotal: Double? = null,
    val balance: Double? = null,
    val advanceCaption: String = "",
    val errors: Map<String, String> = emptyMap(),
    val message: String? = null
) {
    /**
     * Gives an empty string for a missing key, so callers need no null check.
     */
    fun field(name: String) = fields[name].orEmpty()
}
