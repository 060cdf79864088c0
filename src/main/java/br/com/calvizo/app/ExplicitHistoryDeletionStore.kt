/*
 * Deletes chosen decision or financial entries from three per-owner preference ledgers and allows
 * a restore within 30 seconds. Each public method locks on OfferDecisionHistory, re-checks the
 * owner, refuses when WalletRefundProtectionR359.protected reports the affected ids, gets a Change
 * from ExplicitHistoryDeletionRules and passes it to commit. commit snapshots the ledgers, writes
 * the new values with a compensating rewrite of the snapshot, and invalidates
 * OfferEvaluationSnapshot on success. The resulting Undo holds both snapshots, so undo can confirm
 * nothing changed before restoring.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

object ExplicitHistoryDeletionStore {
    /**
     * These names serve both as read kinds and as key parts in write, so the snapshots, the writes
     * and undo's comparison cover the same three ledgers.
     */
    private val kinds = listOf("history", "pending_accepted", "offer_decisions")

    private fun state(p: SharedPreferences, owner: String?) = TripAccountingRules.State(
        history = DriverHistoryStore.read(p, "history", owner),
        pending = DriverHistoryStore.read(p, "pending_accepted", owner),
        decisions = DriverHistoryStore.read(p, "offer_decisions", owner)
    )

    private fun commit(
        p: SharedPreferences,
        owner: String?,
        change: ExplicitHistoryDeletionRules.Change,
        now: Long,
        ownerMatches: () -> Boolean
    ): DecisionHistoryStore.Mutation {
        // Raw stored strings, kept as the compensation target and carried in Undo so undo restores
        // exactly these values.
        val before = kinds.associateWith { DriverHistoryStore.read(p, it, owner) }
        val after = mapOf(
            "history" to change.state.history,
            "pending_accepted" to change.state.pending,
            "offer_decisions" to change.state.decisions
        )
        // Owner is checked again after the reads, so an owner switch during them aborts before any
        // write.
        if (!ownerMatches()) return DecisionHistoryStore.Mutation(false)
        // The forward write counts as done only if the owner still matches afterwards; otherwise
        // the second lambda is the write of the before snapshot.
        val committed = FinancialHistoryCommitRules.writeWithCompensation(
            { write(p, owner, after) && ownerMatches() },
            { write(p, owner, before) }
        )
        if (committed) OfferEvaluationSnapshot.invalidate(owner)
        // Raw decision entries from the previous ledger that the change no longer keeps.
        val remaining = ExplicitHistoryDeletionRules.decisions(change.state).map { it.id }.toSet()
        // Example: before holds decisions a, b, c and the change keeps a and c, so removed is the
        // raw JSON of b. Items that do not parse as an entry are never listed.
        val removed = JSONArray(before.getValue("offer_decisions")).let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)
                    ?.takeIf { item ->
                        DecisionHistoryStore.entry(item)?.id?.let { id -> id !in remaining } == true
                    }
                    ?.toString()
            }
        }
        val undo = if (committed) DecisionHistoryStore.Undo(owner, removed, now, before, after) else null
        return DecisionHistoryStore.Mutation(
            committed,
            undo,
            if (committed) max(change.removedChoices, change.removedFinancial) else 0
        )
    }

    /**
     * All kinds go into one editor and are saved with a synchronous commit, whose success is
     * returned.
     */
    private fun write(p: SharedPreferences, owner: String?, values: Map<String, String?>): Boolean {
        val editor = p.edit()
        for ((kind, value) in values) editor.putString(DriverHistoryStore.key(kind, owner), value)
        return editor.commit()
    }

    fun deleteChoices(
        p: SharedPreferences,
        owner: String?,
        expected: List<DecisionHistoryEntry>,
        now: Long,
        ownerMatches: () -> Boolean = { DriverHistoryStore.ownerUnchanged(owner) }
    ): DecisionHistoryStore.Mutation = synchronized(OfferDecisionHistory) {
        if (!ownerMatches()) return DecisionHistoryStore.Mutation(false)
        val expectedIds = expected.map { it.id }.toSet()
        if (WalletRefundProtectionR359.protected(p, owner, expectedIds)) {
            return DecisionHistoryStore.Mutation(false)
        }
        // A null Change or any exception from the rules or commit gives an unsuccessful Mutation.
        runCatching {
            ExplicitHistoryDeletionRules.choices(state(p, owner), expected)
                ?.let { commit(p, owner, it, now, ownerMatches) }
        }.getOrNull() ?: DecisionHistoryStore.Mutation(false)
    }

    fun deleteFinancial(
        p: SharedPreferences,
        owner: String?,
        report: FinancialPeriodReport,
        expected: List<FinancialPeriodDetail>,
        now: Long = System.currentTimeMillis(),
        ownerMatches: () -> Boolean = { DriverHistoryStore.ownerUnchanged(owner) }
    ): DecisionHistoryStore.Mutation = synchronized(OfferDecisionHistory) {
        if (!ownerMatches()) return DecisionHistoryStore.Mutation(false)
        // Protection covers every non-null identity, offer id and decision id of the expected
        // details.
        val protectionIds = expected.flatMap { listOfNotNull(it.identity, it.offerId, it.decisionId) }.toSet()
        if (WalletRefundProtectionR359.protected(p, owner, protectionIds)) {
            return DecisionHistoryStore.Mutation(false)
        }
        runCatching {
            ExplicitHistoryDeletionRules.financial(state(p, owner), report.range, expected)
                ?.let { commit(p, owner, it, now, ownerMatches) }
        }.getOrNull() ?: DecisionHistoryStore.Mutation(false)
    }

    fun undo(
        p: SharedPreferences,
        owner: String?,
        undo: DecisionHistoryStore.Undo,
        now: Long,
        ownerMatches: () -> Boolean = { DriverHistoryStore.ownerUnchanged(owner) }
    ): DecisionHistoryStore.Mutation = synchronized(OfferDecisionHistory) {
        // Rejects a different owner, a clock earlier than the deletion, more than 30000 ms elapsed
        // (deleted at 1000, now 31001 fails, 31000 passes), or any ledger that no longer equals
        // ledgerAfter.
        if (owner != undo.owner || !ownerMatches() || now < undo.deletedAt ||
            now - undo.deletedAt > 30_000L ||
            kinds.any { DriverHistoryStore.read(p, it, owner) != undo.ledgerAfter[it] }
        ) return DecisionHistoryStore.Mutation(false)
        // One unparseable or expired removed entry cancels the whole restore; an empty list
        // passes.
        val validRetention = undo.removed.all { raw ->
            val entry = runCatching { DecisionHistoryStore.entry(JSONObject(raw)) }.getOrNull()
            entry != null && !DecisionHistoryRules.expired(entry.retentionUpperBound, now)
        }
        if (!validRetention) return DecisionHistoryStore.Mutation(false)
        val committed = FinancialHistoryCommitRules.writeWithCompensation(
            { write(p, owner, undo.ledgerBefore) && ownerMatches() },
            { write(p, owner, undo.ledgerAfter) }
        )
        if (committed) OfferEvaluationSnapshot.invalidate(owner)
        // No new Undo is returned, so a restore cannot itself be undone.
        DecisionHistoryStore.Mutation(committed, null, if (committed) undo.removed.size else 0)
    }
}
