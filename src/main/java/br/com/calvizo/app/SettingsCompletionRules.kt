/*
 * Records which settings sections were confirmed in a confirmedSections array inside a JSON draft.
 * Unknown pages are never completed, and confirming them changes nothing.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

object SettingsCompletionRules {
    private val sections = mapOf(
        "refined_band_km" to "km",
        "refined_band_hour" to "hour",
        "refined_band_rating" to "rating",
        "refined_minimum" to "minimum",
        "refined_limits" to "limits",
        "refined_assessment" to "assessment",
        "refined_manual_cost" to "manual_cost"
    )

    fun sectionForPage(page: String): String? = sections[page]

    /**
     * Non-string entries and unknown names are skipped, and a missing draft or array gives an
     * empty set.
     */
    fun confirmedSections(draft: JSONObject?): Set<String> {
        val stored = draft?.optJSONArray("confirmedSections") ?: return emptySet()
        return (0 until stored.length()).mapNotNull { stored.opt(it) as? String }
            .filter { it in sections.values }
            .toSet()
    }

    fun isCompleted(page: String, draft: JSONObject?): Boolean {
        val section = sectionForPage(page) ?: return false
        return section in confirmedSections(draft)
    }

    fun confirm(draft: JSONObject?, page: String): JSONObject {
        // Works on a reparsed copy, so the caller's draft is not modified; a null draft starts as
        // {}.
        val persisted = JSONObject(draft?.toString() ?: "{}")
        val section = sectionForPage(page) ?: return persisted
        val completed = JSONArray(persisted.optJSONArray("confirmedSections")?.toString() ?: "[]")
        // Confirming twice leaves a single entry.
        if ((0 until completed.length()).none { completed.opt(it) == section }) completed.put(section)
        return persisted.put("confirmedSections", completed)
    }
}
