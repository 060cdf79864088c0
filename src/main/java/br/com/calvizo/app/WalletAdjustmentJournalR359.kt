/*
 * Keeps a per-owner JSON journal of wallet adjustments in SharedPreferences, serialized by one
 * shared lock, with the allowed() check repeated around reads and writes. entries() parses and
 * validates the stored array, and fingerprint() digests its raw text. append() takes that
 * fingerprint as an optimistic concurrency token and refuses a stale one. Before writing, append()
 * sets an unconfirmed marker that blocks reads until a write is confirmed, so an unfinished write
 * surfaces as an error rather than silently partial data.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class WalletAdjustmentJournalR359(
    private val prefs: SharedPreferences, private val owner: String, private val allowed: () -> Boolean
) {
    /**
     * The owner must pass the uuid rule because it becomes part of the storage key, which gives
     * each owner a separate journal.
     */
    init { require(WalletRefundRulesR359.uuid(owner)) }
    private val key = "r359:$owner"
    private val marker = "${key}_unconfirmed"
    private fun raw() = prefs.getString(key, null)
    /**
     * A missing journal digests as "[]", so a fresh owner's fingerprint matches what append()
     * compares against.
     */
    fun fingerprint() = synchronized(lock) {
        check(allowed())
        WalletRefundRulesR359.digest(raw() ?: "[]")
    }

    fun entries(): List<WalletAdjustmentR359> = synchronized(lock) {
        check(allowed())
        // A set marker means an earlier append never confirmed its write, so reading stops here
        // instead of trusting the text.
        check(!prefs.getBoolean(marker, false)) { "Adjustment persistence unconfirmed" }
        val array = JSONArray(raw() ?: "[]")
        val result = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            check(item.getInt("schema") == 1)
            val source = item.getJSONObject("source")
            // A JSON null becomes Kotlin null, while a field that is absent throws.
            fun optional(name: String) = if (source.isNull(name)) null else source.getString(name)
            WalletAdjustmentR359(
                item.getString("id"), item.getString("operationId"), WalletAdjustmentKindR359.valueOf(item.getString("kind")),
                WalletReceiptSourceR359(
                    source.getString("identity"), source.longField("receivedAt"), source.longField("originalCents"),
                    optional("packageName"), optional("tripId"), optional("phase")?.let(PrivateTripPaymentPhaseR354::valueOf),
                    source.getString("fingerprint")
                ), item.longField("amountCents"), item.longField("at")
            )
        }
        WalletRefundRulesR359.validate(result)
        // The owner is checked again after parsing, so entries are never returned for an owner who
        // changed during the read.
        check(allowed())
        result
    }

    /**
     * Numbers and numeric strings are both accepted; for example, 150 or "150" gives 150L, while
     * 1.5 throws.
     */
    private fun JSONObject.longField(name: String) = get(name).toString().toLongOrNull()
        ?: throw IllegalStateException("Invalid integer")

    /**
     * Nullable source fields are written as JSON null so that optional() reads them back as null.
     */
    private fun encode(item: WalletAdjustmentR359) = JSONObject().put("schema", 1).put("id", item.id)
        .put("operationId", item.operationId).put("kind", item.kind.name).put("amountCents", item.amountCents).put("at", item.at)
        .put("source", JSONObject().put("identity", item.source.identity).put("receivedAt", item.source.receivedAt)
            .put("originalCents", item.source.originalCents)
            .put("packageName", item.source.packageName ?: JSONObject.NULL)
            .put("tripId", item.source.tripId ?: JSONObject.NULL)
            .put("phase", item.source.phase?.name ?: JSONObject.NULL)
            .put("fingerprint", item.source.fingerprint))

    /**
     * Two-phase write: the marker is set before the journal is written and is cleared only
     * after a successful write; entries() refuses to read while the marker is set.
     */
    fun append(events: List<WalletAdjustmentR359>, expected: String): WalletAdjustmentResultR359 {
        return synchronized(lock) {
            runCatching {
                check(allowed()); require(events.isNotEmpty())
                val current = entries(); val previous = raw()
                val existing = events.map { event -> current.singleOrNull { it.id == event.id } }
                // If any event id is already stored, the result is already_saved only when every
                // event equals its stored copy. A mix of new and stored events is a conflict,
                // because each new event pairs with null.
                if (existing.any { it != null }) {
                    return WalletAdjustmentResultR359(
                        if (existing.zip(events).all { (saved, new) -> saved == new }) "already_saved" else "conflict"
                    )
                }
                if (WalletRefundRulesR359.digest(previous ?: "[]") != expected) {
                    return WalletAdjustmentResultR359("stale_receipt")
                }
                WalletRefundRulesR359.validate(current + events)
                // The new events are appended to the previously stored text, so existing entries
                // keep their exact encoding.
                val next = JSONArray(previous ?: "[]").apply { events.forEach { put(encode(it)) } }
                if (!allowed()) return WalletAdjustmentResultR359("owner_changed")
                // The marker is committed before the journal changes, so entries() refuses to read
                // until the write is confirmed.
                if (!prefs.edit().putBoolean(marker, true).commit()) return WalletAdjustmentResultR359("persist_failed")
                val committed = FinancialHistoryCommitRules.writeWithCompensation({
                    // The journal is written only if its text is unchanged since it was read and
                    // the owner is still allowed. The block below restores the previous text, or
                    // removes the key when there was none.
                    allowed() && raw() == previous && prefs.edit().putString(key, next.toString()).commit() && allowed()
                }) {
                    prefs.edit().apply { if (previous == null) remove(key) else putString(key, previous) }.commit()
                }
                if (!committed || !allowed()) {
                    // The marker stays set after a failure, keeping the journal unreadable.
                    prefs.edit().putBoolean(marker, true).commit()
                    return WalletAdjustmentResultR359("persist_failed")
                }
                // Clearing the marker must commit and the owner must still be allowed; otherwise
                // the marker is set again.
                if (!(prefs.edit().putBoolean(marker, false).commit() && allowed())) {
                    prefs.edit().putBoolean(marker, true).commit()
                    return WalletAdjustmentResultR359("persist_failed")
                }
                WalletAdjustmentResultR359("saved")
            }.getOrElse { WalletAdjustmentResultR359(if (!allowed()) "owner_changed" else "data_error") }
        }
    }
    companion object {
        const val PREFS = "wallet_adjustments_r359"
        /**
         * This lock is shared by every instance and owner, so all journals serialize their work
         * together.
         */
        val lock = Any()
    }
}
