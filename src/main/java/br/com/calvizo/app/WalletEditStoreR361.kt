/*
 * Prepares and saves receipt edits to an owner's trip history in SharedPreferences, checked
 * against the adjustment journal. prepare builds an edit target and stamps it with a digest of the
 * journal entries. save rejects that target if the journal has changed, then plans the new history
 * and writes it while a marker flag is set. Both methods take the OfferDecisionHistory lock and
 * then the journal lock in that order. Both recheck current() between steps, so a change of owner
 * aborts the work.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences

/**
 * The secondary constructor supplies the real owner check and journal; the defaults here treat the
 * owner as unchanged and the journal as empty.
 */
class WalletEditStoreR361(private val prefs: SharedPreferences, private val owner: String, private val allowed: () -> Boolean,
                          private val ownerCurrent: () -> Boolean = { true },
                          private val adjustments: () -> List<WalletAdjustmentR359> = { emptyList() }) {
    constructor(context: Context, owner: String, allowed: () -> Boolean) : this(
        context.applicationContext.getSharedPreferences("drivemax", Context.MODE_PRIVATE), owner, allowed,
        { DriverHistoryStore.ownerUnchanged(owner) },
        {
            WalletAdjustmentJournalR359(
                context.applicationContext.getSharedPreferences("wallet_adjustments_r359", Context.MODE_PRIVATE),
                owner, allowed
            ).entries()
        }
    )
    private val historyKey get() = DriverHistoryStore.key("history", owner)
    // Set while a history write may be left half-applied.
    private val marker get() = "${historyKey}_capture_receipt_unconfirmed"
    // True only when the owner passes WalletRefundRulesR359.uuid, ownerCurrent and allowed; any
    // exception counts as false.
    private fun current() = runCatching { WalletRefundRulesR359.uuid(owner) && ownerCurrent() && allowed() }.getOrDefault(false)
    // Snapshot of the four stored inputs; save compares snapshots with == to detect changes made
    // meanwhile.
    private fun state() = TripAccountingRules.State(
        DriverHistoryStore.read(prefs, "history", owner),
        DriverHistoryStore.read(prefs, "pending_accepted", owner),
        DriverHistoryStore.read(prefs, "offer_decisions", owner),
        prefs.getString("${historyKey}_accounted_offers_v1", "{}") ?: "{}")

    // The data-class toString includes every field of every entry, so any change to the journal
    // changes the digest input.
    private fun eventFingerprint(events: List<WalletAdjustmentR359>) =
        WalletRefundRulesR359.digest(events.toString())

    // Blocks when a journal entry's source shares the target identity, or when the target's
    // aliases or identity are refund-protected.
    private fun blocked(target: WalletReceiptEditTargetR361, events: List<WalletAdjustmentR359>): Boolean {
        WalletRefundRulesR359.validate(events)
        if (events.any { it.source.identity == target.identity }) return true
        return WalletRefundProtectionR359.protected(prefs, owner, target.aliases + target.identity)
    }

    // Puts the pre-edit history back only if the stored value is still the pre-edit or planned
    // one. A third value written by someone else is left alone and false is returned. Success also
    // requires the reread to equal beforeRaw.
    private fun restore(beforeRaw: String?, next: String): Boolean {
        val actual = prefs.getString(historyKey, null)
        if (actual != beforeRaw && actual != next) return false
        val edit = prefs.edit()
        if (beforeRaw == null) edit.remove(historyKey) else edit.putString(historyKey, beforeRaw)
        return edit.commit() && prefs.getString(historyKey, null) == beforeRaw
    }

    fun prepare(row: UnifiedWalletRowR342): WalletReceiptEditPreparationR361 { synchronized(OfferDecisionHistory) { synchronized(
        WalletAdjustmentJournalR359.lock) {
        if (!current()) return WalletReceiptEditPreparationR361("owner_changed")
        return try {
            // While the marker is set, a prior write may be half-applied, so no new edit is
            // prepared.
            if (prefs.getBoolean(marker, false)) return WalletReceiptEditPreparationR361("persist_unconfirmed")
            val result = WalletEditRulesR361.prepare(state(), row, owner)
            val target = result.target
            if (target != null) {
                val events = adjustments()
                if (blocked(target, events))
                    return WalletReceiptEditPreparationR361("refund_attached")
                if (!current())
                    return WalletReceiptEditPreparationR361("owner_changed")
                // The digest lets save detect journal changes made after this preparation.
                result.copy(target = target.copy(journalFingerprint = eventFingerprint(events)))
            } else result
        } catch (e: Exception) {
            WalletReceiptEditPreparationR361(if (!current()) "owner_changed" else "data_error")
        }
    } } }

    fun save(target: WalletReceiptEditTargetR361, input: WalletReceiptEditInputR361, requestId: String,
             now: Long = System.currentTimeMillis()): WalletReceiptEditResultR361 { synchronized(OfferDecisionHistory) {
        synchronized(WalletAdjustmentJournalR359.lock) {
        if (target.owner != owner || !current())
            return WalletReceiptEditResultR361("owner_changed")
        return try {
            if (prefs.getBoolean(marker, false)) return WalletReceiptEditResultR361("persist_unconfirmed")
            val events = adjustments()
            if (blocked(target, events))
                return WalletReceiptEditResultR361("refund_attached")
            // Any journal change since prepare makes the target stale_receipt.
            if (target.journalFingerprint != eventFingerprint(events))
                return WalletReceiptEditResultR361("stale_receipt")
            val before = state()
            val result = WalletEditRulesR361.plan(before, target, input, requestId, now)
            if (result.code != "saved")
                return WalletReceiptEditResultR361(if (current()) result.code else "owner_changed")
            val next = result.nextHistory ?: error("Required value was null.")
            // Raw history before the write, kept as the value to restore.
            val committedHistory = prefs.getString(historyKey, null)
            // Rechecked after planning, so history changed meanwhile is not overwritten.
            if (!current() || state() != before) return WalletReceiptEditResultR361("stale_receipt")
            // The marker is committed before history is touched; if the write stops midway, it
            // stays set and later calls return persist_unconfirmed.
            if (!prefs.edit().putBoolean(marker, true).commit())
                return WalletReceiptEditResultR361("persist_failed")
            // The write counts only if state still equals the snapshot beforehand, and afterwards
            // equals that snapshot with history replaced by next.
            val committed = FinancialHistoryCommitRules.writeWithCompensation(
                { current() && state() == before && prefs.edit().putString(historyKey, next).commit() &&
                    current() && state() == before.copy(next) },
                { restore(committedHistory, next) })
            if (!committed) {
                // The marker is cleared only when history is back to its prior value; otherwise it
                // stays set to flag the half-applied write.
                if (prefs.getString(historyKey, null) == committedHistory) {
                    if (!prefs.edit().putBoolean(marker, false).commit()) prefs.edit().putBoolean(marker, true).commit()
                } else prefs.edit().putBoolean(marker, true).commit()
                return WalletReceiptEditResultR361(if (!current()) "owner_changed" else "persist_failed")
            }
            // If the owner changes around clearing the marker, the edit is rolled back, and the
            // marker is cleared only when the rollback succeeds.
            if (!current() || !prefs.edit().putBoolean(marker, false).commit() || !current())
                return if (restore(committedHistory, next) &&
                    prefs.edit().putBoolean(marker, false).commit()) {
                    WalletReceiptEditResultR361(if (!current()) "owner_changed" else "persist_failed")
                } else {
                    prefs.edit().putBoolean(marker, true).commit()
                    WalletReceiptEditResultR361(if (!current()) "owner_changed" else "persist_failed")
                }
            WalletReceiptEditResultR361("saved")
        } catch (e: Exception) {
            WalletReceiptEditResultR361(if (!current()) "owner_changed" else "data_error")
        }
    } } }
}
