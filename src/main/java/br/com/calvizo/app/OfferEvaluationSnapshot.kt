/*
 * Caches decoded offer evaluations by owner, package and offer token, and falls back to the stored
 * offer_decisions history on a miss. Both remember and read pass rows through decode, which
 * rejects rows that fail its schema, grade or criteria checks. The cache then keeps at most four
 * entries, and invalidate drops one owner's entries.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object OfferEvaluationSnapshot {
    private data class Key(val owner: String?, val pkg: String, val token: Long)

    data class Value(
        val result: TripResult,
        val criteria: DriverCriteria,
        val pt: RefinedAssessment?,
        val en: RefinedAssessment?
    ) {
        /**
         * Any language other than "en" falls back to the Portuguese assessment.
         */
        fun assessment(language: String): RefinedAssessment? = when (language) {
            "en" -> en
            else -> pt
        }
    }

    /**
     * Insertion-ordered, so the first key is the oldest; overwriting an existing key keeps its
     * original position.
     */
    private val recent = linkedMapOf<Key, Value>()

    @Synchronized
    fun invalidate(owner: String?) {
        recent.keys.removeAll { it.owner == owner }
    }

    fun decode(row: JSONObject): Value? {
        if (row.optInt("schemaVersion") < 3 || row.optString("grade") !in setOf("BOA", "ATENÇÃO", "RUIM")) return null
        val result = TripAccountingRules.result(row, true) ?: return null
        // A missing key yields NaN, which fails isFinite, so the row is rejected like a negative
        // value.
        val minimumKm = row.optDouble("minKmUsed", Double.NaN).takeIf { it.isFinite() && it >= 0.0 } ?: return null
        val minimumHour = row.optDouble("minHourUsed", Double.NaN).takeIf { it.isFinite() && it >= 0.0 } ?: return null
        fun decodeAssessment(name: String): RefinedAssessment? {
            val stored = row.optJSONObject(name) ?: return null
            // A missing reasons or warnings array makes getJSONArray throw, so only this
            // assessment becomes null and the row is kept.
            return runCatching {
                RefinedAssessment(
                    result.grade, decodeAssessmentStrings(stored, "reasons"),
                    decodeAssessmentStrings(stored, "warnings")
                )
            }.getOrNull()
        }
        return Value(
            result,
            DriverCriteria(minimumKm, minimumHour, result.costPerKmUsed ?: 0.0, result.costConfigured),
            decodeAssessment("assessmentPt"),
            decodeAssessment("assessmentEn")
        )
    }

    private fun decodeAssessmentStrings(stored: JSONObject, key: String): List<String> {
        val values = stored.getJSONArray(key)
        return (0 until values.length()).map(values::getString)
    }

    @Synchronized
    fun remember(owner: String?, pkg: String, token: Long, row: JSONObject) {
        val value = decode(row) ?: return
        recent[Key(owner, pkg, token)] = value
        // A fifth entry evicts the earliest inserted one.
        while (recent.size > 4) recent.remove(recent.keys.first())
    }

    @Synchronized
    fun read(p: SharedPreferences, owner: String?, pkg: String, token: Long): Value? {
        if (token <= 0L || !DriverHistoryStore.ownerUnchanged(owner)) return null
        val key = Key(owner, pkg, token)
        recent[key]?.let { return it }
        val rows = runCatching { JSONArray(DriverHistoryStore.read(p, "offer_decisions", owner)) }.getOrNull() ?: return null
        val matches = (0 until rows.length()).mapNotNull(rows::optJSONObject)
            .filter { it.optLong("offerToken") == token && it.optString("package") == pkg }
        // Zero matches and duplicate rows for the same token and package both give null instead of
        // picking one.
        if (matches.size != 1) return null
        val value = decode(matches.single()) ?: return null
        // Rechecked after the history read so nothing decoded across an owner change is cached or
        // returned.
        if (!DriverHistoryStore.ownerUnchanged(owner)) return null
        recent[key] = value
        while (recent.size > 4) recent.remove(recent.keys.first())
        return value
    }
}
