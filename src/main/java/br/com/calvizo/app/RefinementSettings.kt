/*
 * Stores each owner's refinement settings as JSON strings in SharedPreferences, under keys that
 * start with a hex-encoded owner scope. Named documents ("places", "criteria", "alerts",
 * "message") are read through document and written through save. save first checks that the active
 * owner still matches and that commit succeeded. criteria falls back to the unscoped legacy float
 * prefs minKm and minHour, and saveCriteria writes kmGood and hourGood back to them. assess
 * gathers criteria, alerts, place lists and passenger data, then passes them to
 * RefinedOfferRules.evaluate.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class RefinementSettings(val prefs: SharedPreferences, val owner: String? = EffectiveAccessRuntime.current().userId) {
    /**
     * A missing or null stored value becomes an empty object, so every opt* read falls back to its
     * default.
     */
    private fun document(name: String): JSONObject = JSONObject(prefs.getString(key(owner, name), "{}") ?: "{}")
    /**
     * Throws IllegalStateException if the owner changed since construction or if the synchronous
     * commit returns false.
     */
    fun save(name: String, value: JSONObject) { check(DriverHistoryStore.ownerUnchanged(owner)); check(prefs.edit().putString(key(owner, name), value.toString()).commit()) }

    fun stringList(name: String): List<String> {
        // Every named list lives in the single "places" document as its own array. Blank entries
        // are dropped on read.
        val array = document("places").optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
    }
    fun saveList(name: String, values: List<String>) {
        // The 100 limit is checked before duplicates are removed. Entries keep their first-seen
        // order and are cut to 160 characters. Only this array is replaced, so the other lists in
        // "places" are kept.
        require(values.size <= 100); document("places").put(name, JSONArray(values.distinct().map { it.take(160) })).also { save("places", it) }
    }

    fun criteria(): RefinedCriteria {
        val source = document("criteria")
        // The float-to-string-to-double route keeps 1.8f as 1.8 instead of 1.7999999523. Low
        // thresholds default to 80% of the legacy values, e.g. 1.8 gives 1.44 and 50 gives 40.
        val legacyKm = prefs.getFloat("minKm", 1.8f).toString().toDouble()
        val legacyHour = prefs.getFloat("minHour", 50f).toString().toDouble()
        val limits = source.optJSONObject("limits")?.let { value -> value.keys().asSequence().associateWith { value.getDouble(it) } }.orEmpty()
        // perKm and perHour are filtered out here because the constructor always passes true for
        // them.
        val optional = source.optJSONObject("optionalEnabled")?.let { value -> value.keys().asSequence().filter { it != "perKm" && it != "perHour" }.associateWith { value.getBoolean(it) } }.orEmpty()
        return RefinedCriteria(source.optBoolean("enabled"), true, true, source.optBoolean("rating"),
            source.optDouble("kmLow", legacyKm * 0.8), source.optDouble("kmGood", legacyKm),
            source.optDouble("hourLow", legacyHour * 0.8), source.optDouble("hourGood", legacyHour),
            source.optDouble("ratingLow", 4.6), source.optDouble("ratingGood", 4.9),
            source.optDouble("minFare", 0.0), source.optDouble("minNet", 0.0), source.optDouble("minMargin", 0.0),
            limits, false, optional).let { current ->
                current.copy(rating = current.criterionEnabled("rating"))
            }
    }
    fun saveCriteria(criteria: RefinedCriteria) {
        // Keeps the existing optional flags except perKm and perHour, then overwrites each id in
        // RefinedCriteria.optionalIds with its criterionEnabled value.
        require(criteria.valid()); val optional = criteria.optionalEnabled.filterKeys { it != "perKm" && it != "perHour" } + RefinedCriteria.optionalIds.associateWith { criteria.criterionEnabled(it) }
        val document = JSONObject().put("enabled", criteria.enabled).put("perKm", true).put("perHour", true)
            .put("rating", criteria.criterionEnabled("rating")).put("kmLow", criteria.kmLow).put("kmGood", criteria.kmGood).put("hourLow", criteria.hourLow)
            .put("hourGood", criteria.hourGood).put("ratingLow", criteria.ratingLow).put("ratingGood", criteria.ratingGood)
            .put("minFare", criteria.minFare).put("minNet", criteria.minNet).put("minMargin", criteria.minMargin).put("avoidGrade", criteria.avoidGrade)
            .put("limits", JSONObject(criteria.limits)).put("optionalEnabled", JSONObject(optional))
        // confirmedSections is not part of RefinedCriteria, so it is copied from the stored
        // document. The string round-trip gives the new document its own array.
        document("criteria").optJSONArray("confirmedSections")?.let { previous -> document.put("confirmedSections", JSONArray(previous.toString())) }
        // The legacy keys are updated in a second commit after the JSON write, so they become the
        // fallback for any later criteria read.
        save("criteria", document); check(prefs.edit().putFloat("minKm", criteria.kmGood.toFloat()).putFloat("minHour", criteria.hourGood.toFloat()).commit())
    }

    /**
     * maximumTrips defaults to 5 and is clamped to 0..1000 on read. saveAlerts rejects values
     * outside that range.
     */
    fun alerts(): RefinedAlerts { val source = document("alerts"); return RefinedAlerts(source.optBoolean("enabled", true), source.optBoolean("beginner", true), source.optInt("maximumTrips", 5).coerceIn(0, 1000), source.optBoolean("stops", true), source.optBoolean("pickup", true), source.optBoolean("limits", true), source.optBoolean("places", true)) }
    fun saveAlerts(alerts: RefinedAlerts) { require(alerts.maximumTrips in 0..1000); save("alerts", JSONObject().put("enabled", alerts.enabled).put("beginner", alerts.beginner).put("maximumTrips", alerts.maximumTrips).put("stops", alerts.stops).put("pickup", alerts.pickup).put("limits", alerts.limits).put("places", alerts.places)) }

    fun assess(
        result: TripResult,
        input: TripInput,
        token: Long,
        automatic: Boolean = true,
        offer: ExtractedOffer? = null,
        english: Boolean? = null
    ): RefinedAssessment {
        // Source order is the offer first, then the automatic stored rating (NaN means absent),
        // otherwise null.
        val passengerRating = when {
            offer != null -> offer.passengerRating
            automatic -> prefs.getFloat("auto_passenger_rating", Float.NaN)
                .toDouble().takeUnless { it.isNaN() || it.isInfinite() }
            else -> null
        }
        val completedTrips = when {
            offer != null -> offer.passengerTrips
            // -1 means no stored trip count.
            automatic -> prefs.getInt("auto_passenger_trips", -1).takeIf { it >= 0 }
            else -> null
        }
        // An explicit english flag wins. Otherwise English is used only when ui_language is "en".
        return RefinedOfferRules.evaluate(result, input, criteria(), alerts(),
            passengerRating, completedTrips, OfferLocationRuntime.get(owner, token),
            stringList("desired"), emptyList(), stringList("undesired"),
            english ?: (prefs.getString("ui_language", "pt") == "en"))
    }

    fun draft(name: String): JSONObject = document(name)

    fun passengerMessage(english: Boolean = false): JSONObject {
        check(DriverHistoryStore.ownerUnchanged(owner))
        val stored = document("message")
        // The stored message is returned as is only when the initialized marker, the text and auto
        // are all present. Otherwise the normalized default is built and persisted.
        if (stored.optBoolean("initializedR371") && stored.has("text") && stored.optBoolean("auto")) return stored
        return PassengerMessageDefaultsR371.normalized(stored, english).also { save("message", it) }
    }

    fun savePassengerMessage(text: String, force: Boolean = false) {
        require(text.length <= 1000)
        check(DriverHistoryStore.ownerUnchanged(owner))
        val previous = document("message")
        // Skips the write when the same automatic message is already stored, unless forced.
        if (!force && previous.has("text") && previous.optString("text") == text &&
            previous.optBoolean("auto") && previous.optBoolean("initializedR371")) return
        // Copies the previous document so fields other than text, auto and the marker are kept.
        save("message", JSONObject(previous.toString()).put("text", text).put("auto", true).put("initializedR371", true))
    }

    companion object {
        fun prefix(owner: String?): String {
            // Encodes the owner's UTF-8 bytes as lowercase hex, e.g. "ab" gives "u6162". A null
            // owner gives "guest".
            val scope = owner?.toByteArray(Charsets.UTF_8)?.joinToString("") { "%02x".format(it.toInt() and 0xff) }?.let { "u$it" } ?: "guest"
            return "refinement_${scope}_"
        }
        fun key(owner: String?, name: String): String = prefix(owner) + name
        fun clear(prefs: SharedPreferences, owner: String) {
            val editor = prefs.edit()
            // Removes only keys under this owner's prefix, using a snapshot of all keys taken
            // before editing.
            prefs.all.keys.filter { it.startsWith(prefix(owner)) }.forEach(editor::remove)
            check(editor.commit())
        }
    }
}
