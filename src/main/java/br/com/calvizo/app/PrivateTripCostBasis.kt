/*
 * Holds a driver's monthly fixed cost, worked hours and per-km variable cost, with an optional
 * reference month, and checks that they form a usable basis.
 */
package br.com.calvizo.app

data class PrivateTripCostBasis(
    val fixedPerMonth: Double,
    val workedHoursPerMonth: Double,
    val variablePerKm: Double,
    val referenceMonth: String? = null
) {
    /**
     * Hours must be strictly positive so that the fixed cost per hour is finite.
     */
    val isValid: Boolean
        get() = listOf(fixedPerMonth, workedHoursPerMonth, variablePerKm)
            .all { !it.isInfinite() && !it.isNaN() && it >= 0.0 } &&
            workedHoursPerMonth > 0.0 &&
            !(fixedPerMonth / workedHoursPerMonth).isInfinite() &&
            !(fixedPerMonth / workedHoursPerMonth).isNaN() &&
            (referenceMonth == null || validPrivateTripReferenceMonth(referenceMonth))
}
