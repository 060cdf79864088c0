/*
 * Turns a draft into the numeric input for DriverCostBreakdownRules and checks it, and also cleans
 * the free-text repair description. toInput parses each text field through
 * DriverCostBreakdownRules.number and picks rental or financing data by ownership. validation adds
 * a financing check before passing that input to evaluate.
 */
@file:JvmName("DriverCostBreakdownStoreKt")

package br.com.calvizo.app

/**
 * Control and format characters become spaces, and whitespace runs collapse into one space, so a
 * line break followed by a tab between two words leaves a single space; trimming is left to
 * callers.
 */
fun costRepairDescription(text: String): String =
    text.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ")
        .replace(Regex("\\s+"), " ")
        .take(300)

fun DriverCostBreakdownDraft.toInput(): DriverCostBreakdownInput {
    // When rented, ipva, insurance, licensing and depreciation become 0.0 whatever was typed; any
    // other ownership, OWNED included, uses the financing period, annual amount and schedule.
    val rented = ownership == CostVehicleOwnership.RENTED
    fun nullableInput(field: String): Double? = DriverCostBreakdownRules.number(values[field].orEmpty())
    return DriverCostBreakdownInput(
        if (rented) 0.0 else nullableInput("ipva"),
        if (rented) 0.0 else nullableInput("insurance"),
        if (rented) 0.0 else nullableInput("licensing"),
        if (rented) 0.0 else nullableInput("depreciation"),
        nullableInput("otherFixed"),
        nullableInput("share"),
        nullableInput("fuel"),
        nullableInput("consumption"),
        nullableInput("preventive"),
        nullableInput("preventiveKm"),
        nullableInput("corrective"),
        nullableInput("tires"),
        nullableInput("tireKm"),
        nullableInput("repairs"),
        nullableInput("repairKm"),
        nullableInput("km"),
        nullableInput("worked"),
        nullableInput("driven"),
        nullableInput("days"),
        ownership,
        nullableInput("rental"),
        nullableInput("financing"),
        covered,
        if (ownership == CostVehicleOwnership.RENTED) rentalPeriod else financingPeriod,
        nullableInput(if (ownership == CostVehicleOwnership.RENTED) "rentalAnnual" else "financingAnnual"),
        (if (ownership == CostVehicleOwnership.RENTED) rentalSchedule else financingSchedule)
            .map { row -> VehicleScheduledPayment(row.month, DriverCostBreakdownRules.number(row.amount)) },
        referenceMonth.ifBlank { null },
        nullableInput("financingInterest"),
        nullableInput("financingFees"),
    )
}

fun DriverCostBreakdownDraft.validation(): DriverCostBreakdownValidation {
    if (ownership == CostVehicleOwnership.FINANCED) {
        // The financing amount is checked only under a monthly period. A non-blank value that
        // number rejects returns no result and one error, and blank values pass.
        val activeAmount = if (financingPeriod == VehiclePaymentPeriod.MONTHLY) "financing" else null
        val invalid = listOfNotNull("financingInterest", "financingFees", activeAmount)
            .any { field -> values[field].orEmpty().isNotBlank() && DriverCostBreakdownRules.number(values[field].orEmpty()) == null }
        if (invalid) return DriverCostBreakdownValidation(null, listOf("Parcela, juros ou encargos inválidos"))
    }
    return DriverCostBreakdownRules.evaluate(toInput())
}
