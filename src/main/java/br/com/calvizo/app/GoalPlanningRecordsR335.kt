/*
 * Reads and writes goal amounts in a JSON document. The document has a values map, keyed by period
 * kind and period start, and a map of defaults per kind. A lookup tries the exact period first,
 * then the default for that kind, then the latest stored key of that kind. An update works on a
 * copy and refreshes both maps.
 */
package br.com.calvizo.app

import java.time.YearMonth

import org.json.JSONObject

object GoalPlanningRecordsR335 {
    fun amount(document: JSONObject, period: GoalPeriodR335, anchor: YearMonth): String {
        val values = document.optJSONObject("values") ?: JSONObject()
        val exact = GoalPlanningRulesR335.key(anchor, period)
        if (values.has(exact)) return values.optString(exact)
        // The default holds the amount saved most recently for this kind, whichever period it was
        // saved under.
        document.optJSONObject("periodDefaults")?.takeIf { it.has(period.name) }
            ?.let { return it.optString(period.name) }
        // Fall back to the latest stored value of the same period kind
        return values.keys().asSequence().filter { it.startsWith("${period.name}:") }
            .sorted().lastOrNull()?.let { values.optString(it) }.orEmpty()
    }

    fun update(
        document: JSONObject,
        period: GoalPeriodR335,
        anchor: YearMonth,
        amount: String
    ): JSONObject {
        require(DriverCostBreakdownRules.number(amount) != null)
        // Four-digit years give keys like MONTH:2024-03, which sort in date order as strings in
        // the fallback lookup.
        require(anchor.year in 1900..9999)
        // Round-tripping through a string leaves the caller's document unchanged.
        val result = JSONObject(document.toString())
        val values = result.optJSONObject("values") ?: JSONObject()
        values.put(GoalPlanningRulesR335.key(anchor, period), amount)
        val defaults = result.optJSONObject("periodDefaults") ?: JSONObject()
        defaults.put(period.name, amount)
        return result
            .put("values", values)
            .put("periodDefaults", defaults)
            .put("period", period.name)
            .put("anchor", anchor.toString())
    }
}
