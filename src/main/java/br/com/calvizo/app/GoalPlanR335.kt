/*
 * Holds the totals of a goal plan for one period and derives the revenue needed per month, day,
 * week, hour and kilometre from them.
 */
package br.com.calvizo.app

import java.time.YearMonth

data class GoalPlanR335(
    val start: YearMonth,
    val end: YearMonth,
    val months: Int,
    val days: Int,
    val hours: Double,
    val km: Double,
    val target: Double,
    val costs: Double,
    val revenue: Double,
    val workdaysPerWeek: Int
) {
    val perMonth: Double get() = revenue / months
    val perDay: Double get() = revenue / days
    /**
     * The weekly figure is the average daily revenue times the number of workdays chosen in the
     * draft.
     */
    val perWeek: Double get() = perDay * workdaysPerWeek
    val perHour: Double get() = revenue / hours
    val perKm: Double get() = revenue / km
}
