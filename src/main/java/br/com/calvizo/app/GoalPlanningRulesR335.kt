/*
 * Finds the first month of a month, quarter or year period from an anchor month, and builds
 * storage keys from that start. It also turns a cost draft and a profit target into a
 * GoalPlanR335. To do this, calculate runs GuidedCostRules once for each month of the period and
 * sums the costs, days, hours and km. Any failure makes it return null.
 */
package br.com.calvizo.app

import java.time.YearMonth

object GoalPlanningRulesR335 {
    fun start(anchor: YearMonth, period: GoalPeriodR335): YearMonth = when (period) {
        GoalPeriodR335.MONTH -> anchor
        // For example, anchor 2024-05 gives (4/3)*3+1 = 4, so the quarter starts at 2024-04.
        GoalPeriodR335.QUARTER -> YearMonth.of(anchor.year, (((anchor.monthValue - 1) / 3) * 3) + 1)
        GoalPeriodR335.YEAR -> YearMonth.of(anchor.year, 1)
    }

    fun key(anchor: YearMonth, period: GoalPeriodR335): String {
        return "${period.name}:${start(anchor, period)}"
    }

    fun calculate(
        draft: GuidedCostDraft,
        period: GoalPeriodR335,
        target: Double
    ): GoalPlanR335? = runCatching {
        require(target.isFinite() && target >= 0 && target <= 1_000_000_000.0)
        val anchor = YearMonth.parse(draft.month)
        val start = start(anchor, period)
        val results = (0 until period.months).map { offset ->
            GuidedCostRules.calculate(draft.copy(month = start.plusMonths(offset.toLong()).toString()))
                ?: error("Incomplete costs or schedule")
        }
        val costs = results.sumOf { it.costs.totalPerMonth }
        // The revenue needed is the summed cost of every month plus the profit target.
        val revenue = costs + target
        val days = results.sumOf { it.days }
        val hours = results.sumOf { it.hours }
        val km = results.sumOf { it.km }
        require(listOf(costs, revenue, hours, km).all { it.isFinite() } &&
            days > 0 && hours > 0 && km > 0)
        GoalPlanR335(
            start,
            start.plusMonths(period.months.toLong() - 1),
            period.months,
            days,
            hours,
            km,
            target,
            costs,
            revenue,
            draft.weekdays.size
        )
    }.getOrNull()
}
