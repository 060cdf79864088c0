/*
 * Stores one owner's private trip quotes as a JSON array string under the owner key of a private
 * SharedPreferences file, guarded by optimistic revision checks. Every read goes through all(),
 * which decodes and validates each entry and rejects duplicate ids. save() compares against the
 * expected stored quote, consults payment ledger entries, then writes with a compensating
 * rollback. One companion lock serializes every instance, and allowed() is checked again around
 * writes. removeAfterRefund pairs a soft delete with a caller-supplied hide step, restoring the
 * earlier JSON if hiding fails.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class PrivateTripQuoteStore(
    private val prefs: SharedPreferences,
    private val owner: String,
    private val allowed: () -> Boolean = {
        DriverHistoryStore.ownerUnchanged(owner) && !EffectiveAccessRuntime.current().blocked
    }
) {
    // Defaults to no entries, so an instance built only through the primary constructor passes
    // payment checks unconditionally; both secondary constructors replace it.
    private var paymentEntries: () -> List<PrivateTripEntry> = { emptyList() }

    // Throws for a non-UUID owner, so the preference key is always UUID-shaped.
    init { UUID.fromString(owner) }

    constructor(
        context: Context,
        owner: String,
        allowed: () -> Boolean = {
            DriverHistoryStore.ownerUnchanged(owner) && !EffectiveAccessRuntime.current().blocked
        }
    ) : this(
        context.applicationContext.getSharedPreferences("private_trip_quotes", Context.MODE_PRIVATE),
        owner,
        allowed
    ) {
        // A new ledger is built on each call, so every save reads current payment entries.
        paymentEntries = { PrivateTripLedger(context, owner, allowed).entries() }
    }

    internal constructor(
        prefs: SharedPreferences,
        owner: String,
        ledger: PrivateTripLedger,
        allowed: () -> Boolean
    ) : this(prefs, owner, allowed) {
        paymentEntries = ledger::entries
    }

    private fun decode(o: JSONObject): PrivateTripQuote {
        val f = o.getJSONObject("fields")
        val quote = PrivateTripQuote(
            id = o.getString("id"),
            revision = o.getInt("revision"),
            mode = o.getString("mode"),
            createdAt = o.getLong("createdAt"),
            fields = f.keys().asSequence().associateWith(f::getString),
            title = o.getString("title"),
            customer = o.getString("customer"),
            plannedKm = o.getDouble("km"),
            plannedMinutes = o.getDouble("minutes"),
            plannedAmount = o.getDouble("amount"),
            scheduledAt = if (o.isNull("scheduledAt")) null else o.getLong("scheduledAt"),
            confirmed = o.getBoolean("confirmed"),
            deleted = o.optBoolean("deleted"),
            costPerKm = decodeNumber(o, "costKm"),
            costPerHour = decodeNumber(o, "costHour")
        )
        // One invalid stored quote makes decode throw, which fails all() and every method built on
        // it.
        if (!PrivateTripAgendaRules.valid(quote)) error("Check failed.")
        return quote
    }

    private fun encode(q: PrivateTripQuote) = JSONObject()
        .put("id", q.id).put("revision", q.revision).put("mode", q.mode)
        .put("createdAt", q.createdAt).put("fields", JSONObject(q.fields))
        .put("title", q.title).put("customer", q.customer).put("km", q.plannedKm)
        .put("minutes", q.plannedMinutes).put("amount", q.plannedAmount)
        .put("scheduledAt", q.scheduledAt ?: JSONObject.NULL)
        .put("confirmed", q.confirmed).put("deleted", q.deleted)
        .put("costKm", q.costPerKm ?: JSONObject.NULL)
        .put("costHour", q.costPerHour ?: JSONObject.NULL)

    fun all(): List<PrivateTripQuote> = synchronized(lock) {
        if (!allowed()) error("Account changed")
        val a = JSONArray(prefs.getString(owner, "[]"))
        List(a.length()) { decode(a.getJSONObject(it)) }.also {
            // Duplicate ids abort the read rather than letting lookups pick one.
            if (it.map { q -> q.id }.distinct().size != it.size) error("Check failed.")
        }
    }

    internal fun <T> withCurrent(
        expectedOwner: String,
        expected: PrivateTripQuote,
        action: () -> T
    ): T? = synchronized(lock) {
        if (!allowed()) error("Account changed")
        // singleOrNull yields null for zero or several matches, so either case counts as stale;
        // the nested all() call works because synchronized is reentrant.
        if (expectedOwner != owner || all().singleOrNull { it.id == expected.id } != expected) {
            null
        } else {
            if (!allowed()) error("Check failed.")
            action()
        }
    }

    fun save(expected: PrivateTripQuote?, next: PrivateTripQuote): Boolean = synchronized(lock) {
        if (!allowed()) error("Account changed")
        require(PrivateTripAgendaRules.valid(next))
        val list = all().toMutableList()
        val index = list.indexOfFirst { it.id == next.id }
        if (expected == null) {
            // A new quote must be unknown and start at revision 0.
            if (index >= 0 || next.revision != 0) return false
            // Caps the list at 2000 quotes.
            if (list.size >= 2000) error("Check failed.")
            list.add(next)
        } else if (index < 0 || list[index] != expected || next.id != expected.id ||
            next.createdAt != expected.createdAt || next.revision != expected.revision + 1
        ) {
            // An update needs the stored quote equal to expected, the same id and createdAt, and
            // exactly one revision higher, e.g. expected 3 requires next 4.
            return false
        } else {
            list[index] = next
        }
        // Payment revision rules apply only to updates, not inserts.
        if (expected != null && !PrivateTripPaymentRulesR354.canReviseQuote(
                paymentEntries(),
                expected,
                next
            )
        ) {
            return false
        }
        // A quote with an outstanding (not refunded) payment cannot be deleted.
        if (next.deleted && paymentEntries().any {
            (it.tripId ?: it.id) == next.id &&
                it.amount - it.refundedAmount > 1e-6
        }) {
            return false
        }
        if (!allowed()) error("Check failed.")
        // The raw previous string is kept for the rollback below.
        val old = prefs.getString(owner, null)
        val a = JSONArray(old ?: "[]")
        // Existing entries are merged so that stored keys unknown to encode() survive.
        val item = if (index < 0) encode(next) else JSONObject(a.getJSONObject(index).toString())
            .also { target ->
                encode(next).let { fresh -> fresh.keys().forEach { key -> target.put(key, fresh.get(key)) } }
            }
        // Rebuilds the array in stored order, replacing the entry at index or appending; with
        // three stored entries and index -1 the result has four.
        val updated = JSONArray().also { files ->
            for (i in 0 until a.length()) files.put(if (i == index) item else a.getJSONObject(i))
            if (index < 0) files.put(item)
        }
        // The write counts only if the commit succeeds and allowed() still holds; the compensation
        // restores the previous string, or removes the key when none existed.
        if (!FinancialHistoryCommitRules.writeWithCompensation(
                { prefs.edit().putString(owner, updated.toString()).commit() && allowed() },
                {
                    val editor = prefs.edit()
                    if (old == null) editor.remove(owner) else editor.putString(owner, old)
                    editor.commit()
                }
            )
        ) { error("Check failed.") }
        true
    }

    // Deletion is soft: a revision bump that marks the quote deleted and unconfirmed, subject to
    // save's checks.
    fun remove(expected: PrivateTripQuote) = save(
        expected,
        expected.copy(revision = expected.revision + 1, confirmed = false, deleted = true)
    )

    internal fun removeAfterRefund(
        expected: PrivateTripQuote,
        hide: () -> WalletAdjustmentResultR359
    ) = synchronized(lock) {
        // A changed account or a mismatched stored quote both report stale_quote, and an already
        // deleted quote goes straight to hide.
        if (!allowed()) WalletAdjustmentResultR359("stale_quote")
        else if (all().singleOrNull { it.id == expected.id } != expected) WalletAdjustmentResultR359("stale_quote")
        else if (expected.deleted) hide()
        else {
            // Snapshot taken before remove so a failed hide can restore it.
            val old = prefs.getString(owner, null)
            // Every false from save is reported as not_fully_refunded, including revision or
            // ledger rule rejections.
            if (!remove(expected)) WalletAdjustmentResultR359("not_fully_refunded")
            else runCatching(hide).getOrElse { WalletAdjustmentResultR359("persist_failed") }.let { result ->
                if (!result.ok) {
                    // Restore the stored quotes when hiding failed.
                    val rolledBack = prefs.edit()
                        .apply { if (old == null) remove(owner) else putString(owner, old) }
                        .commit() && prefs.getString(owner, null) == old && allowed()
                    // The rollback is confirmed by re-reading the stored string; if it cannot be
                    // confirmed, hide's failure result is replaced.
                    if (!rolledBack) return@let WalletAdjustmentResultR359("persist_unconfirmed")
                }
                result
            }
        }
    }

    companion object {
        /**
         * Shared by all instances in the process, including clear().
         */
        private val lock = Any()
        private fun decodeNumber(o: JSONObject, key: String) =
            if (o.isNull(key)) null else o.getDouble(key)
        /**
         * Validates the owner, removes its key under the lock, and throws when the commit fails.
         */
        fun clear(context: Context, owner: String) {
            UUID.fromString(owner)
            val cleared = synchronized(lock) {
                context.getSharedPreferences("private_trip_quotes", Context.MODE_PRIVATE)
                    .edit()
                    .remove(owner)
                    .commit()
            }
            if (!cleared) error("Check failed.")
        }
    }
}
