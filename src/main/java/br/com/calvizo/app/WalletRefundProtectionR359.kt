/*
 * Keeps a sorted JSON array in SharedPreferences, per owner, of identities already protected from
 * refund, and answers whether given identities overlap it. Both entry points lock on
 * OfferDecisionHistory, so the read-compare-write in protect cannot interleave with the check.
 * Matching widens each identity into its raw form, its form without the "offer:" prefix, and a
 * canonical form derived from stored offer decisions.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray

object WalletRefundProtectionR359 {
    private fun key(owner: String?) = DriverHistoryStore.key("history", owner) + "_r359_refund_sources"

    private fun normalized(p: SharedPreferences, owner: String?, ids: Set<String>): Set<String> {
        val data = JSONArray(DriverHistoryStore.read(p, "offer_decisions", owner))
        val decisions = (0 until data.length()).mapNotNull { data.optJSONObject(it) }
        val links = FinancialIdentityRules.links(decisions.map {
            "${it.optString("package")}:${it.optLong("offerToken")}" to
                it.optString("accountingId").takeIf(String::isNotBlank).takeIf { value -> value != "null" }
        })
        return ids.flatMap {
            val unprefixed = it.removePrefix("offer:")
            listOf(it, unprefixed, "offer:${links.canonical(unprefixed)}")
        }.toSet()
    }

    /**
     * Returns true on any parse or lookup failure, so errors count as protected; with no stored
     * list it returns false.
     */
    fun protected(p: SharedPreferences, owner: String?, identities: Set<String>): Boolean = synchronized(OfferDecisionHistory) {
        runCatching {
            val current = p.getString(key(owner), null) ?: return false
            val stored = JSONArray(current)
            val ids = (0 until stored.length()).map { stored.getString(it) }.toSet()
            // Any stored unlinked completed source counts as a match
            if (identities.isNotEmpty() && ids.any { it.startsWith("unlinked:completed:") }) return true
            normalized(p, owner, ids).intersect(normalized(p, owner, identities)).isNotEmpty()
        }.getOrElse { true }
    }

    /**
     * Returns false on any failure, including a failed allowed() or owner check, and true when
     * every identity was already stored.
     */
    fun protect(p: SharedPreferences, owner: String, identities: Set<String>, allowed: () -> Boolean): Boolean = synchronized(OfferDecisionHistory) {
        runCatching {
            check(allowed() && DriverHistoryStore.ownerUnchanged(owner))
            val expected = p.getString(key(owner), null)
            val stored = JSONArray(expected ?: "[]")
            val ids = (0 until stored.length()).map { stored.getString(it) }.toSet()
            // The sorted set keeps the written order stable for equal contents.
            val final = (ids + identities).toCollection(sortedSetOf())
            val array = JSONArray().apply { final.forEach { put(it) } }.toString()
            if (ids.containsAll(identities)) return true
            // Only write if the stored value was not changed in the meantime
            if (!allowed() || p.getString(key(owner), null) != expected) return false
            check(p.edit().putString(key(owner), array).commit())
            // Permission is checked again after the commit; if allowed() is now false, the result
            // is false but the write stays.
            allowed()
        }.getOrDefault(false)
    }
}
