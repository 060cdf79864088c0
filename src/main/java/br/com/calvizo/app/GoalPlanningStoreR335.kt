/*
 * Keeps goal amounts in a named settings draft. A save loads the draft, applies the records update
 * and writes it back. It then throws if DriverHistoryStore.ownerUnchanged returns false for the
 * settings owner.
 */
package br.com.calvizo.app

import java.time.YearMonth

import org.json.JSONObject

object GoalPlanningStoreR335 {
    private const val NAME = "profit_goals_r335"

    fun load(settings: RefinementSettings): JSONObject = settings.draft(NAME)

    fun save(
        settings: RefinementSettings,
        period: GoalPeriodR335,
        anchor: YearMonth,
        amount: String
    ): JSONObject {
        val document = GoalPlanningRecordsR335.update(load(settings), period, anchor, amount)
        settings.save(NAME, document)
        check(DriverHistoryStore.ownerUnchanged(settings.owner))
        return document
    }
}
