/*
 * Holds a private trip's computed distance, time, costs, prices, profit and per-kilometre and
 * per-hour rates.
 */
package br.com.calvizo.app

/**
 * Return and cost-month fields default to null, and estimate flags default to false.
 */
data class PrivateTripResult(
    val totalKm: Double,
    val totalMinutes: Double,
    val operatingCost: Double,
    val extraCost: Double,
    val suggestedPrice: Double,
    val finalPrice: Double,
    val estimatedProfit: Double,
    val grossPerKm: Double,
    val grossPerHour: Double,
    val netPerKm: Double,
    val netPerHour: Double,
    val returnDistanceKm: Double? = null,
    val returnDurationMinutes: Double? = null,
    val returnDistanceEstimated: Boolean = false,
    val returnTimeEstimated: Boolean = false,
    val costReferenceMonth: String? = null,
)
