/*
 * Keeps per-owner offer format learning profiles in SharedPreferences as one JSON document with
 * schema 1. decode checks that document strictly and rejects all of it on any deviation, and
 * encode writes it back in the same shape. load and summary read it only while the access checks
 * pass and the key is not flagged as unconfirmed. record merges a new template through admit,
 * commits the result, reads it back to verify it, and restores the previous value if that fails.
 * Every public method is synchronized on the object and shares the in-memory uncertainKeys set and
 * the persisted "_unconfirmed" flag.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object OfferFormatLearningStoreR345 {
    /**
     * Caps the JSON length in characters: decode rejects longer input with null, and encode fails
     * its require, which record catches through runCatching.
     */
    private const val LIMIT = 65_536
    // Chaves cujo conteúdo gravado não pôde ser confirmado nem restaurado.
    private val uncertainKeys = mutableSetOf<String>()

    /**
     * A null or blank owner gives no key, so load and summary return empty and record returns
     * false.
     */
    fun storageKey(owner: String?) = owner?.takeIf(String::isNotBlank)?.let { RefinementSettings.key(it, "offer_format_learning_r345") }

    /**
     * Returns an empty list when nothing is stored but null when stored data is unreadable, so
     * record can start from nothing yet never overwrite unreadable data. The return null calls
     * inside the inline map lambdas return from decode itself.
     */
    private fun decode(raw: String?): List<OfferFormatLearningRulesR345.Profile>? { return try {
        if (raw == null) emptyList() else {
            if (raw.length > LIMIT) return null
            val root = JSONObject(raw); if (root.getInt("schema") != 1) return null
            val array = root.getJSONArray("profiles"); if (array.length() > 64) return null
            array.let { (0 until it.length()).map { i ->
                val item = it.getJSONObject(i); val fieldsArray = item.getJSONArray("fields"); if (fieldsArray.length() != 3) return null
                // Each box is four doubles in the order left, top, right, bottom, matching encode.
                val fields = (0..2).map { j -> fieldsArray.getJSONArray(j).let { f -> if (f.length() != 4) return null; OfferFormatLearningRulesR345.Box(f.getDouble(0), f.getDouble(1), f.getDouble(2), f.getDouble(3)) } }
                val examplesArray = item.getJSONArray("examples"); if (examplesArray.length() !in 1..3) return null
                // A profile needs one to three distinct example keys, so ["a","a"] rejects the
                // whole document.
                val examples = (0 until examplesArray.length()).map(examplesArray::getString); if (examples.distinct().size != examples.size) return null
                OfferFormatLearningRulesR345.Profile(
                    item.getString("id"),
                    OfferFormatLearningRulesR345.Template(item.getString("provider"), item.getString("header"), item.getString("action"), fields),
                    examples.toSet(),
                    item.getLong("validatedAt")
                )
            } }.also { list -> if (!list.all(OfferFormatLearningRulesR345::valid) || list.map { it.id }.distinct().size != list.size) return null }
        }
    } catch (_: Exception) { null } }

    /**
     * Content keys are sorted, so the same profiles always encode to the same string, which the
     * read-back comparison in record relies on.
     */
    private fun encode(rows: List<OfferFormatLearningRulesR345.Profile>) = JSONArray().also { array ->
        rows.forEach { p -> array.put(JSONObject().put("id", p.id).put("provider", p.template.provider).put("header", p.template.header).put("action", p.template.action)
            .put("fields", JSONArray(p.template.fields.map { JSONArray(listOf(it.left, it.top, it.right, it.bottom)) }))
            .put("examples", JSONArray(p.contentKeys.sorted()))
            .put("validatedAt", p.lastValidatedAt)) }
    }.let { JSONObject().put("schema", 1).put("profiles", it).toString() }.also { require(it.length <= LIMIT) }

    @Synchronized fun load(p: SharedPreferences, owner: String?, allowed: () -> Boolean): List<OfferFormatLearningRulesR345.Profile> {
        // allowed is checked again after decoding, so a revocation during the read still yields an
        // empty list.
        val key = storageKey(owner) ?: return emptyList(); return if (!allowed() || key in uncertainKeys || p.getBoolean("${key}_unconfirmed", false)) emptyList() else decode(p.getString(key, null))?.takeIf { allowed() } ?: emptyList()
    }

    @Synchronized fun summary(p: SharedPreferences, owner: String?): Summary {
        val key = storageKey(owner) ?: return Summary(emptyList(), false)
        // available=false tells callers the data is blocked or unreadable, which differs from a
        // readable but empty list.
        if (!summaryAllowed(owner) || key in uncertainKeys || p.getBoolean("${key}_unconfirmed", false)) return Summary(emptyList(), false)
        val rows = decode(p.getString(key, null))?.takeIf { summaryAllowed(owner) }
            ?: return Summary(emptyList(), false)
        return Summary(rows.map {
            Row(
                it.id,
                it.template.provider,
                it.contentKeys.size,
                it.active,
                it.lastValidatedAt
            )
        }, true)
    }

    private fun summaryAllowed(owner: String?) =
        DriverHistoryStore.ownerUnchanged(owner) &&
            !EffectiveAccessRuntime.current().blocked

    @Synchronized fun record(p: SharedPreferences, owner: String, template: OfferFormatLearningRulesR345.Template, proof: OfferFormatLearningRulesR345.Proof, current: OfferFormatLearningRulesR345.Scope, elapsed: Long, epoch: Long, allowed: () -> Boolean): Boolean {
        val key = storageKey(owner) ?: return false
        val expected = OfferFormatLearningRulesR345.scope(owner, current.provider, current.window, current.generation, current.session)
        // The caller's scope owner must match the scope that OfferFormatLearningRulesR345.scope
        // derives from this owner.
        if (current.owner != expected.owner || !allowed() || key in uncertainKeys || p.getBoolean("${key}_unconfirmed", false)) return false
        val before = p.getString(key, null); val original = decode(before) ?: return false
        val next = OfferFormatLearningRulesR345.admit(original, template, proof, current, elapsed, epoch) ?: return false
        // An unchanged result skips the write, and the answer only reflects whether access still
        // holds.
        if (next == original) return allowed()
        val encoded = runCatching { encode(next) }.getOrNull() ?: return false
        if (!allowed()) return false
        // Success needs a true commit, access still allowed and a read-back that equals the
        // encoded string.
        val committed = runCatching { p.edit().putString(key, encoded).commit() && allowed() && p.getString(key, null) == encoded }.getOrDefault(false)
        if (!committed) {
            // Tenta restaurar o valor anterior; se falhar, marca a chave como não confirmada.
            val rolledBack = runCatching {
                // A null previous value means the key was absent, so it is removed rather than
                // stored.
                val editor = p.edit(); if (before == null) editor.remove(key) else editor.putString(key, before)
                editor.commit() && p.getString(key, null) == before
            }.getOrDefault(false)
            if (!rolledBack) {
                // The in-memory mark lasts for the process and the persisted flag survives
                // restarts; this object never clears either, so the key stays locked out.
                uncertainKeys += key
                runCatching { p.edit().putBoolean("${key}_unconfirmed", true).commit() }
            }
        }
        // Returns false even when the rollback succeeded.
        return committed
    }

    data class Row(val id: String, val provider: String, val validatedExamples: Int, val active: Boolean, val lastValidatedAt: Long)
    data class Summary(val rows: List<Row>, val available: Boolean)
}
