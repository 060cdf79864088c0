/*
 * Holds a driver's vehicle cost inputs as one immutable value: annual, monthly and per-kilometre
 * amounts, monthly usage totals, and how the vehicle is owned and paid for.
 */
package br.com.calvizo.app

/**
 * The first nineteen figures are nullable but have no default, so every caller must pass each one,
 * even if only as null. The remaining parameters default to an owned vehicle paid monthly, with no
 * rental coverage, no payment schedule and null amounts.
 */
data class DriverCostBreakdownInput(
    val annualIpva: Double?,
    val annualInsurance: Double?,
    val annualLicensing: Double?,
    val monthlyDepreciation: Double?,
    val monthlyOtherFixed: Double?,
    val professionalPercent: Double?,
    val fuelPerLiter: Double?,
    val kmPerLiter: Double?,
    val preventiveAmount: Double?,
    val preventiveIntervalKm: Double?,
    val correctiveReservePerKm: Double?,
    val tireSetAmount: Double?,
    val tireLifeKm: Double?,
    val repairAmount: Double?,
    val repairIntervalKm: Double?,
    val professionalKmPerMonth: Double?,
    val workedHoursPerMonth: Double?,
    val drivingHoursPerMonth: Double?,
    val workedDaysPerMonth: Double?,
    val ownership: CostVehicleOwnership = CostVehicleOwnership.OWNED,
    val monthlyRental: Double? = null,
    val monthlyFinancingInstallment: Double? = null,
    val coveredByRental: Set<RentalCoveredCost> = emptySet(),
    val vehiclePaymentPeriod: VehiclePaymentPeriod = VehiclePaymentPeriod.MONTHLY,
    val annualVehiclePayment: Double? = null,
    val paymentSchedule: List<VehicleScheduledPayment> = emptyList(),
    val referenceMonth: String? = null,
    val monthlyFinancingInterest: Double? = null,
    val monthlyFinancingFees: Double? = null
)
