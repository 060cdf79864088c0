/*
 * Holds one cost expressed as monthly, daily, hourly and per-kilometre rates.
 */
package br.com.calvizo.app

data class CostCashFlowRates(
    val perMonth: Double,
    val perDay: Double,
    val perWorkedHour: Double,
    val perDrivingHour: Double,
    val perKm: Double
)
