/*
 * Monthly amount is required, annual and schedule values are nullable, and scheduledMonths
 * defaults to zero.
 */
package br.com.calvizo.app

data class VehiclePaymentSummary(
    val monthly: Double,
    val annualEquivalent: Double?,
    val source: VehiclePaymentPeriod,
    val referenceMonth: String? = null,
    val scheduledTotal: Double? = null,
    val scheduledMonths: Int = 0,
)
