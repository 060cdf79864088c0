/*
 * Keeps driver ledger JSON strings in SharedPreferences, one key per owner and kind. Reads default
 * to an empty JSON array and writes are committed synchronously.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

object DriverHistoryStore {
    private val kinds = setOf("history", "pending_accepted", "offer_decisions")
    /**
     * Only history, pending_accepted and offer_decisions pass. Owner "ab" gives
     * driver_ledger_6162_history, and null gives driver_ledger_guest_history.
     */
    fun key(kind: String, owner: String?) = "driver_ledger_${(owner?.toByteArray()?.joinToString("") { "%02x".format(it.toInt() and 0xff) } ?: "guest")}_$kind".also { require(kind in kinds) }
    fun read(prefs: SharedPreferences, kind: String, owner: String?) = prefs.getString(key(kind, owner), "[]") ?: "[]"
    @Synchronized fun write(prefs: SharedPreferences, kind: String, owner: String?, json: String) = prefs.edit().putString(key(kind, owner), json).commit()
    /** True while the current account is still the expected owner. */
    fun ownerUnchanged(expected: String?) = EffectiveAccessRuntime.current().userId == expected
}
