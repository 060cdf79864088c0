/*
 * Turns one trip offer and the driver's thresholds into earnings per km, per minute and per hour,
 * an optional cost and balance, and a three-level grade. Any invalid input or derived value
 * returns null instead of a partial result.
 */
package br.com.calvizo.app

object TripCalculator {

    fun evaluate(input: TripInput, criteria: DriverCriteria): TripResult? {
        val values = listOf(
            input.fare,
            input.pickupKm,
            input.rideKm,
            input.pickupMin,
            input.rideMin,
            criteria.minKm,
            criteria.minHour,
            criteria.costPerKm,
        )
        // Negative or non-finite fields are rejected here, while zero thresholds pass and are
        // handled below.
        if (values.any { !it.isFinite() || it < 0.0 }) return null
        val totalKm = input.pickupKm + input.rideKm
        val totalMin = input.pickupMin + input.rideMin
        // Two finite values can still overflow to infinity when added.
        if (!totalKm.isFinite() || !totalMin.isFinite()) return null
        if (totalKm <= 0.0 || totalMin <= 0.0 || input.fare <= 0.0) return null

        val feePerKm = input.fare / totalKm
        val feePerMin = input.fare / totalMin
        val feePerHour = feePerMin * 60.0
        val cost = if (criteria.costConfigured) criteria.costPerKm * totalKm else 0.0
        // Without a configured cost, cost and balance are reported as 0.0, and costPerKmUsed
        // becomes null.
        val net = if (criteria.costConfigured) input.fare - cost else 0.0
        val derived = listOf(feePerKm, feePerMin, feePerHour, cost, net)
        if (derived.any { !it.isFinite() }) return null

        // A zero threshold counts as met with ratio 1.0, and the weaker of the two ratios decides
        // the grade.
        val ratioKm = if (criteria.minKm > 0) feePerKm / criteria.minKm else 1.0
        val ratioH = if (criteria.minHour > 0) feePerHour / criteria.minHour else 1.0
        val ratio = minOf(ratioKm, ratioH)
        if (ratio.isNaN()) return null

        // Example: a fare of 20 over 10 km and 30 min gives 2.0 per km and 40 per hour. With
        // minimums of 2.5 per km and 40 per hour, the ratios are 0.8 and 1.0, so the grade is
        // ATENÇÃO.
        val grade = when {
            ratio >= 1.0 -> "BOA"
            ratio >= 0.8 -> "ATENÇÃO"
            else -> "RUIM"
        }

        return TripResult(
            fare = input.fare,
            totalKm = totalKm,
            totalMin = totalMin,
            perKm = feePerKm,
            perHour = feePerHour,
            perMin = feePerMin,
            estimatedCost = cost,
            estimatedBalance = net,
            grade = grade,
            costPerKmUsed = if (criteria.costConfigured) criteria.costPerKm else null,
            costConfigured = criteria.costConfigured,
        )
    }
}
