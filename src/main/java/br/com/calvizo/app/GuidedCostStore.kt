/*
 * Saves the guided cost draft as a single JSON object under the "guided_cost" settings key and
 * rebuilds the draft from that object. save writes every draft field, and load reads the same keys
 * back. When loading, a missing field falls back to a default: owner "owned", fuel "gasoline", the
 * current YearMonth, or an empty collection. Day and covered lists are turned back into sets, so
 * duplicates and order are not kept.
 */
package br.com.calvizo.app

import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

object GuidedCostStore {
    fun load(settings: RefinementSettings): GuidedCostDraft {
        val d = settings.draft("guided_cost")
        // An object with no keys returns GuidedCostDraft's own defaults instead of the per-field
        // fallbacks below.
        if (d.length() == 0) return GuidedCostDraft()
        val v = d.optJSONObject("values") ?: JSONObject()
        val days = d.optJSONArray("days") ?: JSONArray()
        val covered = d.optJSONArray("covered") ?: JSONArray()
        val m = d.optJSONArray("maintenance") ?: JSONArray()
        // Values are kept as strings, and numbers are parsed only later, by validation. A
        // maintenance row missing a field loads that field as an empty string.
        return GuidedCostDraft(
            LinkedHashMap(v.keys().asSequence().associateWith { v.getString(it) }),
            d.optString("owner", "owned"),
            d.optString("fuel", "gasoline"),
            d.optString("month", YearMonth.now().toString()),
            (0 until days.length()).map { days.getInt(it) }.toSet(),
            (0 until covered.length()).map { covered.getString(it) }.toSet(),
            (0 until m.length()).map {
                val row = m.getJSONObject(it)
                GuidedMaintenance(
                    row.optString("name"),
                    row.optString("amount"),
                    row.optString("interval")
                )
            },
            d.optBoolean("noMaintenance")
        )
    }

    /**
     * Builds a new object from the whole draft each time. Maintenance rows are written in list
     * order as name, amount and interval objects, matching what load expects.
     */
    fun save(settings: RefinementSettings, d: GuidedCostDraft) {
        settings.save(
            "guided_cost",
            JSONObject()
                .put("values", JSONObject(d.values))
                .put("owner", d.owner)
                .put("fuel", d.fuel)
                .put("month", d.month)
                .put("days", JSONArray(d.weekdays.toList()))
                .put("covered", JSONArray(d.covered.toList()))
                .put("noMaintenance", d.noMaintenance)
                .put(
                    "maintenance",
                    JSONArray().also { a ->
                        d.maintenance.forEach {
                            a.put(
                                JSONObject()
                                    .put("name", it.name)
                                    .put("amount", it.amount)
                                    .put("interval", it.interval)
                            )
                        }
                    }
                )
        )
    }
}
