/*
 * Keeps one trip accounting state per owner in SharedPreferences as four strings: history, pending
 * accepted rides, offer decisions and accounted offers. Rule objects compute each change, and the
 * private commit writes the result. Every public method runs under the lock on
 * OfferDecisionHistory and checks DriverHistoryStore.ownerUnchanged before reading, so a reader or
 * writer never mixes two owners' data. Wallet and capture receipt writes set a per-owner
 * "_capture_receipt_unconfirmed" flag to true before committing and clear it afterwards. While
 * that flag is set, readers and later receipt writes report "persist_unconfirmed" or partial data
 * instead of acting.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray

object TripAccountingStore {
    /**
     * Built from the owner's history key plus a suffix, so the accounted-offers set is kept per
     * owner, like the other three keys.
     */
    private fun seenKey(owner: String?): String = DriverHistoryStore.key("history", owner) + "_accounted_offers_v1"

    /**
     * When nothing is stored under the accounted key, or a null is stored there, an empty JSON
     * object "{}" is used.
     */
    private fun state(p: SharedPreferences, owner: String?): TripAccountingRules.State {
        return TripAccountingRules.State(
            history = DriverHistoryStore.read(p, "history", owner),
            pending = DriverHistoryStore.read(p, "pending_accepted", owner),
            decisions = DriverHistoryStore.read(p, "offer_decisions", owner),
            accounted = p.getString(seenKey(owner), "{}") ?: "{}"
        )
    }

    /**
     * Persists all four parts of a rules result together. When ownerDependent is set, the owner
     * and allow() are checked again after the write, and a failure there is treated like a failed
     * write. A recoveryKey, which the caller has already set to true, is cleared only after a
     * verified rollback. The sideEffects flag controls whether reminders are updated on success.
     */
    private fun commit(
        p: SharedPreferences, owner: String?, change: TripAccountingRules.Change,
        ownerDependent: Boolean = false, allow: () -> Boolean = { true },
        sideEffects: Boolean = true, recoveryKey: String? = null
    ): TripAccountingRules.Change {
        // Only an ok change coded "saved" is written. Any other verdict from the rules is returned
        // as it is, so nothing is stored for it.
        if (!change.ok || change.code != "saved") return change
        // Checked before the snapshot is taken, so a change computed for one owner is never
        // written under another owner's keys.
        if (!DriverHistoryStore.ownerUnchanged(owner) || !allow()) return change.copy(code = "owner_changed")
        val state = change.state
        // Snapshot of the stored values, used to restore them if the write has to be undone.
        val original = listOf(
            DriverHistoryStore.key("history", owner),
            DriverHistoryStore.key("pending_accepted", owner),
            DriverHistoryStore.key("offer_decisions", owner),
            seenKey(owner)
        ).associateWith { p.getString(it, null) }
        // The first block writes all four keys in a single editor commit. For owner-dependent
        // writes it also requires the owner and allow() to still hold afterwards. The second block
        // is the undo passed alongside it. The result decides between returning the change and
        // returning a failure code.
        if (FinancialHistoryCommitRules.writeWithCompensation({
            p.edit()
                .putString(DriverHistoryStore.key("history", owner), state.history)
                .putString(DriverHistoryStore.key("pending_accepted", owner), state.pending)
                .putString(DriverHistoryStore.key("offer_decisions", owner), state.decisions)
                .putString(seenKey(owner), state.accounted)
                .commit() && (!ownerDependent || (DriverHistoryStore.ownerUnchanged(owner) && allow()))
        }, {
            // Each key is put back to its snapshot value. A key that did not exist before the
            // write is removed rather than set to an empty value.
            val rollbackEdit = p.edit()
            for ((k, v) in original) {
                if (v == null) rollbackEdit.remove(k) else rollbackEdit.putString(k, v)
            }
            // A rollback counts as done only if its commit succeeded and reading each key back
            // gives exactly the snapshot value.
            val restored = rollbackEdit.commit() && original.all { (k, v) -> p.getString(k, null) == v }
            // The recovery flag may be cleared only when the earlier data is provably back in
            // place. Clearing is confirmed by reading the flag back as false and checking that the
            // data still matches the snapshot.
            if (restored && recoveryKey != null) {
                val cleared = runCatching {
                    p.edit().putBoolean(recoveryKey, false).commit() && !p.getBoolean(recoveryKey, true) &&
                        original.all { (k, v) -> p.getString(k, null) == v }
                }.getOrDefault(false)
                // If clearing cannot be confirmed, the flag is forced back to true so readers keep
                // refusing. If the restore itself failed, the flag keeps the true value the caller
                // set.
                if (!cleared) p.edit().putBoolean(recoveryKey, true).commit()
            }
            restored
        })) {
            // runCatching keeps a reminder failure from turning a write that has already been
            // stored into an error result.
            if (sideEffects) runCatching { TripReminderStore.completed(p, owner, state.history) }
            return change
        }
        // A failure is reported as "owner_changed" only for owner-dependent writes whose owner
        // really changed. Every other failure is "persist_failed".
        return change.copy(code = if (ownerDependent && !DriverHistoryStore.ownerUnchanged(owner)) "owner_changed" else "persist_failed")
    }

    /**
     * Applies the time-based reconciliation rules at now and commits with the defaults, so there
     * is no owner re-check after the write and no recovery flag.
     */
    fun reconcile(p: SharedPreferences, owner: String?, now: Long = System.currentTimeMillis()):
        TripAccountingRules.Change = synchronized(OfferDecisionHistory) {
        if (!DriverHistoryStore.ownerUnchanged(owner)) {
            return TripAccountingRules.Change(
                state = TripAccountingRules.State(),
                code = "owner_changed"
            )
        }
        val change = TripAccountingRules.reconcile(state(p, owner), now)
        commit(p, owner, change)
    }

    /**
     * partial is true when any stored history or pending entry could not be parsed, or when a
     * capture receipt write is still unconfirmed.
     */
    data class Snapshot(
        val history: List<TripResult>,
        val pending: List<AcceptedRide>,
        val partial: Boolean = false
    )

    fun load(p: SharedPreferences, owner: String?): Snapshot = synchronized(OfferDecisionHistory) {
        /**
         * Unlike the writers, this throws IllegalStateException on an owner change instead of
         * returning a code. Malformed stored JSON also surfaces here as an exception.
         */
        check(DriverHistoryStore.ownerUnchanged(owner))
        val rawState = state(p, owner)
        val rawHistory = JSONArray(rawState.history)
        val rawPending = JSONArray(rawState.pending)
        val history = (0 until rawHistory.length()).mapNotNull { rawHistory.optJSONObject(it)?.let(TripAccountingRules::result) }
        /**
         * A pending entry is kept only if it parses as a trip and has acceptedAt above 0, and its
         * offerId is replaced by pendingId(o). For example, an entry with acceptedAt 0 is dropped,
         * and that makes partial true.
         */
        val pending = (0 until rawPending.length()).mapNotNull { i ->
            rawPending.optJSONObject(i)?.let { o ->
                TripAccountingRules.result(o)?.let { trip ->
                    o.optLong("acceptedAt").takeIf { it > 0L }
                        ?.let { AcceptedRide(trip.copy(offerId = TripAccountingRules.pendingId(o)), it) }
                }
            }
        }
        /**
         * Compares parsed and raw counts. For example, 5 raw history objects that yield 4 trips
         * mark the snapshot partial.
         */
        val partial = history.size != rawHistory.length() || pending.size != rawPending.length() ||
            p.getBoolean(DriverHistoryStore.key("history", owner) + "_capture_receipt_unconfirmed", false)
        return Snapshot(history, pending, partial)
    }

    /**
     * Reads the current state and commits the rules result for one entry, with no owner re-check
     * after the write.
     */
    fun save(p: SharedPreferences, owner: String?, entry: TripAccountingRules.Entry,
             now: Long = System.currentTimeMillis()): TripAccountingRules.Change =
        synchronized(OfferDecisionHistory) {
            if (!DriverHistoryStore.ownerUnchanged(owner)) return TripAccountingRules.Change(TripAccountingRules.State(), "owner_changed")
            val current = state(p, owner)
            commit(p, owner, TripAccountingRules.save(current, entry, now))
        }

    fun captureReceiptIds(p: SharedPreferences, owner: String?): Set<String> =
        synchronized(OfferDecisionHistory) {
            // Both checks throw IllegalStateException, so callers cannot get receipt ids while a
            // receipt write is unconfirmed.
            check(owner != null && DriverHistoryStore.ownerUnchanged(owner))
            check(!p.getBoolean(DriverHistoryStore.key("history", owner) + "_capture_receipt_unconfirmed", false)) { "Persistence unconfirmed" }
            return CaptureReceiptAccountingRules.completedIds(state(p, owner))
        }

    /**
     * Checks run in a fixed order: owner, then refund protection, then the unconfirmed flag, then
     * preparation, then a second owner check. Any exception is reported as "data_error".
     */
    fun prepareWalletWithdrawal(
        p: SharedPreferences,
        owner: String?,
        rows: List<FinancialPeriodDetail>,
        allowed: () -> Boolean = { true }
    ): UnifiedWalletWithdrawalRulesR342.Preparation = synchronized(OfferDecisionHistory) {
        if (owner == null || !DriverHistoryStore.ownerUnchanged(owner) || !allowed()) {
            return UnifiedWalletWithdrawalRulesR342.Preparation("owner_changed")
        }
        return try {
            if (WalletRefundProtectionR359.protected(p, owner, rows.map { it.identity }.toSet())) {
                return UnifiedWalletWithdrawalRulesR342.Preparation("refund_attached")
            }
            if (p.getBoolean(DriverHistoryStore.key("history", owner) + "_capture_receipt_unconfirmed", false)) {
                return UnifiedWalletWithdrawalRulesR342.Preparation("persist_unconfirmed")
            }
            val prepared = UnifiedWalletWithdrawalRulesR342.prepare(state(p, owner), rows)
            // allowed() and the owner can change while prepare runs, so a prepared result is
            // discarded if either has changed.
            if (!DriverHistoryStore.ownerUnchanged(owner) || !allowed()) {
                UnifiedWalletWithdrawalRulesR342.Preparation("owner_changed")
            } else {
                prepared
            }
        } catch (_: Exception) {
            UnifiedWalletWithdrawalRulesR342.Preparation("data_error")
        }
    }

    fun withdrawWalletReceipts(
        p: SharedPreferences,
        owner: String?,
        requests: List<UnifiedWalletWithdrawalRulesR342.Request>,
        allowed: () -> Boolean = { true }
    ): TripAccountingRules.Change = synchronized(OfferDecisionHistory) {
        if (owner == null || !DriverHistoryStore.ownerUnchanged(owner) || !allowed()) {
            return TripAccountingRules.Change(TripAccountingRules.State(), "owner_changed")
        }
        return try {
            // Both the aliases and the identity of every request are checked, so a refund attached
            // under any of them blocks the withdrawal.
            val ids = requests.flatMap { it.aliases + it.identity }.toSet()
            if (WalletRefundProtectionR359.protected(p, owner, ids)) {
                return TripAccountingRules.Change(TripAccountingRules.State(), "refund_attached")
            }
            val recovery = DriverHistoryStore.key("history", owner) + "_capture_receipt_unconfirmed"
            if (p.getBoolean(recovery, false)) {
                return TripAccountingRules.Change(TripAccountingRules.State(), "persist_unconfirmed")
            }
            val changed = UnifiedWalletWithdrawalRulesR342.withdraw(state(p, owner), requests)
            if (!changed.ok) {
                changed
            } else if (!DriverHistoryStore.ownerUnchanged(owner) || !allowed()) {
                changed.copy(code = "owner_changed")
            } else if (!p.edit().putBoolean(recovery, true).commit()) {
                changed.copy(code = "persist_failed")
            } else {
                // Reminder side effects are off for withdrawals, unlike saveWalletReceipts.
                val committed = commit(p, owner, changed, ownerDependent = true, allow = allowed, sideEffects = false, recoveryKey = recovery)
                // The data is already stored at this point. If the flag cannot be cleared, it is
                // set back to true and the result reports "persist_failed", which keeps later
                // reads blocked.
                if (committed.ok && !p.edit().putBoolean(recovery, false).commit()) {
                    p.edit().putBoolean(recovery, true).commit()
                    committed.copy(code = "persist_failed")
                } else if (committed.ok && (!DriverHistoryStore.ownerUnchanged(owner) || !allowed())) {
                    committed.copy(code = "owner_changed")
                } else committed
            }
        } catch (_: Exception) {
            TripAccountingRules.Change(TripAccountingRules.State(), "data_error")
        }
    }

    /**
     * Unlike prepareWalletWithdrawal, there is no refund protection check here. Only the owner and
     * the unconfirmed flag gate the preparation.
     */
    fun prepareWalletReceipts(
        p: SharedPreferences,
        owner: String?,
        rows: List<UnifiedWalletRowR342>,
        allowed: () -> Boolean = { true },
        now: Long = System.currentTimeMillis()
    ): UnifiedWalletReceiptRulesR344.Preparation = synchronized(OfferDecisionHistory) {
        if (owner == null || !DriverHistoryStore.ownerUnchanged(owner) || !allowed()) {
            return UnifiedWalletReceiptRulesR344.Preparation("owner_changed")
        }
        return try {
            if (p.getBoolean(DriverHistoryStore.key("history", owner) + "_capture_receipt_unconfirmed", false)) {
                return UnifiedWalletReceiptRulesR344.Preparation("persist_unconfirmed")
            }
            val prepared = UnifiedWalletReceiptRulesR344.prepare(state(p, owner), rows, now)
            if (!DriverHistoryStore.ownerUnchanged(owner) || !allowed()) {
                UnifiedWalletReceiptRulesR344.Preparation("owner_changed")
            } else prepared
        } catch (_: Exception) {
            UnifiedWalletReceiptRulesR344.Preparation("data_error")
        }
    }

    fun saveWalletReceipts(
        p: SharedPreferences,
        owner: String?,
        requests: List<UnifiedWalletReceiptRulesR344.Request>,
        allowed: () -> Boolean = { true },
        now: Long = System.currentTimeMillis()
    ): TripAccountingRules.Change = synchronized(OfferDecisionHistory) {
        if (owner == null || !DriverHistoryStore.ownerUnchanged(owner) || !allowed()) {
            return TripAccountingRules.Change(TripAccountingRules.State(), "owner_changed")
        }
        return try {
            val recovery = DriverHistoryStore.key("history", owner) + "_capture_receipt_unconfirmed"
            if (p.getBoolean(recovery, false)) {
                return TripAccountingRules.Change(TripAccountingRules.State(), "persist_unconfirmed")
            }
            val changed = UnifiedWalletReceiptRulesR344.save(state(p, owner), requests, now)
            if (!changed.ok) return changed
            if (!DriverHistoryStore.ownerUnchanged(owner) || !allowed()) return changed.copy(code = "owner_changed")
            if (!p.edit().putBoolean(recovery, true).commit()) {
                return changed.copy(code = "persist_failed")
            }
            // Same flag bracket as withdrawWalletReceipts, but with reminder side effects enabled.
            val saved = commit(
                p, owner, changed, ownerDependent = true, allow = allowed, sideEffects = true,
                recoveryKey = recovery
            )
            when {
                !saved.ok -> saved
                !p.edit().putBoolean(recovery, false).commit() -> {
                    p.edit().putBoolean(recovery, true).commit()
                    saved.copy(code = "persist_failed")
                }
                !DriverHistoryStore.ownerUnchanged(owner) || !allowed() -> saved.copy(code = "owner_changed")
                else -> saved
            }
        } catch (_: Exception) {
            TripAccountingRules.Change(TripAccountingRules.State(), "data_error")
        }
    }

    fun captureReceipts(
        p: SharedPreferences,
        owner: String?,
        requests: List<CaptureReceiptAccountingRules.Request>,
        remove: Boolean,
        now: Long = System.currentTimeMillis(),
        allowed: () -> Boolean = { true }
    ): TripAccountingRules.Change = synchronized(OfferDecisionHistory) {
        if (owner == null || !DriverHistoryStore.ownerUnchanged(owner) || !allowed()) {
            return TripAccountingRules.Change(TripAccountingRules.State(), "owner_changed")
        }
        return try {
            // Refund protection applies only when removing receipts, and it is checked against
            // each request's sourceId.
            if (remove && WalletRefundProtectionR359.protected(p, owner, requests.map { it.sourceId }.toSet())) {
                return TripAccountingRules.Change(TripAccountingRules.State(), "refund_attached")
            }
            val changed = CaptureReceiptAccountingRules.change(state(p, owner), requests, remove, now)
            if (!changed.ok) return changed
            val recovery = DriverHistoryStore.key("history", owner) + "_capture_receipt_unconfirmed"
            if (!p.edit().putBoolean(recovery, true).commit()) {
                return changed.copy(code = "persist_failed")
            }
            // The code is forced to "saved" because commit writes only changes carrying that code.
            // The rules may report an ok change under a different code.
            val committed = commit(p, owner, changed.copy(code = "saved"), ownerDependent = true, allow = allowed, recoveryKey = recovery)
            if (committed.ok && !p.edit().putBoolean(recovery, false).commit()) {
                p.edit().putBoolean(recovery, true).commit()
                committed.copy(code = "persist_failed")
            } else committed
        } catch (_: Exception) {
            TripAccountingRules.Change(TripAccountingRules.State(), "data_error")
        }
    }

    /**
     * This path uses no recovery flag. Its only owner protection is the check before and after
     * computing the batch, plus the owner-dependent re-check inside commit.
     */
    fun saveCapturedBatch(p: SharedPreferences, owner: String?, entries: List<TripAccountingRules.Entry>,
                          requestId: String, now: Long = System.currentTimeMillis()): TripAccountingRules.Change =
        synchronized(OfferDecisionHistory) {
            if (!DriverHistoryStore.ownerUnchanged(owner)) return TripAccountingRules.Change(TripAccountingRules.State(), "owner_changed")
            return try {
                val result = TripAccountingRules.saveCapturedBatch(state(p, owner), entries, requestId, now)
                if (!DriverHistoryStore.ownerUnchanged(owner)) {
                    result.copy(code = "owner_changed")
                } else {
                    commit(p, owner, result, ownerDependent = true)
                }
            } catch (_: Exception) {
                TripAccountingRules.Change(TripAccountingRules.State(), "data_error")
            }
        }
}
