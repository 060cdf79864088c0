/*
 * Holds one guided monthly cost estimate; revenue adds the optional profit to the monthly total
 * cost and stays null without profit.
 */
package br.com.calvizo.app

data class GuidedCostResult(
    val costs: DriverCostBreakdownResult,
    val days: Int,
    val km: Double,
    val hours: Double,
    val driven: Double,
    val profit: Double?,
    val rows: List<Pair<String, Double>>,
    val fuelPerKm: Double
) { val revenue get() = profit?.let { costs.totalPerMonth + it } }
