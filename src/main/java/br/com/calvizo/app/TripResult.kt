/*
 * Holds the figures computed for one trip (fare, distance, time, rates, cost, balance and grade),
 * plus optional timestamps, the cost setting used and the offer id.
 */
package br.com.calvizo.app

data class TripResult(
    val fare: Double,
    val totalKm: Double,
    val totalMin: Double,
    val perKm: Double,
    val perHour: Double,
    val perMin: Double,
    val estimatedCost: Double,
    val estimatedBalance: Double,
    val grade: String,
    val completedAt: Long? = null,
    val acceptedAt: Long? = null,
    val costConfigured: Boolean = true,
    val costPerKmUsed: Double? = null,
    val offerId: String? = null,
)
