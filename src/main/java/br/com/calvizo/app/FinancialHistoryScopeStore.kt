/*
 * Stores each owner's removal scope as JSON in SharedPreferences, and clears the owner's history
 * only while it still matches what the caller confirmed. clearConfirmed reads the stored scope
 * through load and folds the removed rows in with FinancialHistoryScopeRules.afterRemoval. It then
 * writes the empty history and the new scope in one commit, and hands a restore step to
 * FinancialHistoryCommitRules.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object FinancialHistoryScopeStore {
    private fun key(owner: String?) = DriverHistoryStore.key("history", owner) + "_removed_scope_v1"

    fun load(prefs: SharedPreferences, owner: String?): FinancialHistoryScope {
        // A missing value means nothing has been removed yet. Unreadable JSON or a non-positive
        // entry falls back to unknownDates, so every day reads as affected.
        val raw = prefs.getString(key(owner), null) ?: return FinancialHistoryScope()
        return runCatching {
            val o = JSONObject(raw)
            val array = o.getJSONArray("affectedAt")
            FinancialHistoryScope(
                (0 until array.length()).map { array.getLong(it).also { value -> require(value > 0) } }.toSet(),
                o.getBoolean("unknownDates"),
            )
        }.getOrDefault(FinancialHistoryScope(unknownDates = true))
    }

    /**
     * Returns false when the owner has changed or the stored history no longer equals
     * expectedJson. An empty array returns true without writing.
     */
    fun clearConfirmed(prefs: SharedPreferences, owner: String?, expectedJson: String): Boolean = synchronized(OfferDecisionHistory) {
        if (!DriverHistoryStore.ownerUnchanged(owner) ||
            DriverHistoryStore.read(prefs, "history", owner) != expectedJson) return false
        val scopeKey = key(owner)
        val previousScope = prefs.getString(scopeKey, null)
        val array = runCatching { JSONArray(expectedJson) }.getOrNull() ?: return false
        if (array.length() == 0) return true
        val removed = (0 until array.length()).map { index ->
            val item = array.optJSONObject(index)
            FinancialHistoryRemovalDates(timestamp(item, "completedAt"), timestamp(item, "acceptedAt"))
        }
        val nextScope = FinancialHistoryScopeRules.afterRemoval(load(prefs, owner), removed)
        val json = JSONObject()
            .put("version", 1)
            .put("affectedAt", JSONArray(nextScope.affectedTimestamps.sorted()))
            .put("unknownDates", nextScope.unknownDates).toString()
        if (!DriverHistoryStore.ownerUnchanged(owner)) return false
        val historyKey = DriverHistoryStore.key("history", owner)
        // The second lambda puts back the confirmed history and removes the scope key if none
        // existed before.
        FinancialHistoryCommitRules.writeWithCompensation(
            { prefs.edit().putString(historyKey, "[]").putString(scopeKey, json).commit() },
            {
                val editor = prefs.edit().putString(historyKey, expectedJson)
                if (previousScope == null) editor.remove(scopeKey) else editor.putString(scopeKey, previousScope)
                editor.commit()
            },
        )
    }

    private fun timestamp(row: JSONObject?, name: String): Long? =
        row?.takeIf { it.has(name) && !it.isNull(name) }?.optLong(name)?.takeIf { it > 0 }
}
