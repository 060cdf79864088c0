/*
 * Immutable holder for a driver's cost figures per month, kilometre, hour and day, plus optional
 * financing and cash-flow details.
 */
package br.com.calvizo.app

/**
 * The trailing parameters have defaults, null, true and an empty list, so callers can leave them
 * out.
 */
data class DriverCostBreakdownResult(
    val fixedPerMonth: Double,
    val variablePerKm: Double,
    val totalPerMonth: Double,
    val totalPerKm: Double,
    val totalPerWorkedHour: Double,
    val totalPerDrivingHour: Double,
    val totalPerWorkedDay: Double,
    val financingCashOutflowPerMonth: Double?,
    val vehiclePayment: VehiclePaymentSummary? = null,
    val cashFlow: CostCashFlowRates? = null,
    val financingAmortizationPerMonth: Double? = null,
    val economicComplete: Boolean = true,
    val economicLimitations: List<String> = emptyList()
)
