/*
 * Calls refresh when one of the owner's history-related preference keys changes. It also calls
 * refresh on a null key, which Android sends when the preferences are cleared. The listener
 * registers itself on construction and stays active only until close, and only while the owner is
 * still unchanged.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

class FinancialHistoryObserver(private val prefs: SharedPreferences, private val owner: String?, private val refresh: () -> Unit) : AutoCloseable, SharedPreferences.OnSharedPreferenceChangeListener {
    private val historyKey = DriverHistoryStore.key("history", owner)
    private val choicesKey = DriverHistoryStore.key("offer_decisions", owner)
    private val keys = setOf(historyKey, DriverHistoryStore.key("pending_accepted", owner), "${historyKey}_removed_scope_v1", "${choicesKey}_partial", "${choicesKey}_coverage")
    /**
     * Once closed, any callback still delivered is ignored.
     */
    private var closed = false
    init { prefs.registerOnSharedPreferenceChangeListener(this) }
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) { if (!closed && sharedPreferences == prefs && DriverHistoryStore.ownerUnchanged(owner) && (key == null || key in keys)) refresh() }
    override fun close() { if (!closed) { closed = true; prefs.unregisterOnSharedPreferenceChangeListener(this) } }
}
