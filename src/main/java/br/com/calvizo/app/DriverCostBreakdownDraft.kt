package br.com.calvizo.app

/** User-entered draft state of the driver cost breakdown. */
data class DriverCostBreakdownDraft(
    val values: Map<String, String> = emptyMap(),
    val ownership: CostVehicleOwnership = CostVehicleOwnership.OWNED,
    val covered: Set<RentalCoveredCost> = emptySet(),
    val rentalPeriod: VehiclePaymentPeriod = VehiclePaymentPeriod.MONTHLY,
    val financingPeriod: VehiclePaymentPeriod = VehiclePaymentPeriod.MONTHLY,
    val rentalSchedule: List<VehiclePaymentDraftRow> = emptyList(),
    val financingSchedule: List<VehiclePaymentDraftRow> = emptyList(),
    val referenceMonth: String = "",
    val repairDescription: String = "")
