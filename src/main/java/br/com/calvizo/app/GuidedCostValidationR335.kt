/*
 * Checks a guided cost draft one questionnaire stage at a time and returns issues that carry a
 * field key plus Portuguese and English messages. issues picks rules by stage name and also by
 * owner type, fuel and covered items. Most checks go through the local required helper, which
 * parses text with DriverCostBreakdownRules.number. all runs every stage in a fixed order and
 * joins the results. An unknown stage name yields no issues, and an empty list means the stage
 * passes.
 */
package br.com.calvizo.app

object GuidedCostValidationR335 {
    /**
     * key names the field at fault; maintenance rows use paths such as "maintenance.2.amount".
     */
    data class Issue(val key: String, val pt: String, val en: String)

    fun issues(d: GuidedCostDraft, stage: String): List<Issue> {
        val r = mutableListOf<Issue>()
        /**
         * When maintenance is covered on a rented car, the maintenance stage and the corrective
         * cost check are skipped.
         */
        val coveredMaintenance = d.owner == "rented" && "maintenance" in d.covered

        /**
         * A missing key is parsed as an empty string, so it is judged the same way as a blank
         * entry.
         */
        fun n(k: String) = DriverCostBreakdownRules.number(d.values[k].orEmpty())

        /**
         * Flags a value that does not parse, or that is zero or below when positive is set, or
         * that is above max. For example, share "150" with max 100.0 fails, while "0" passes
         * because positive is false.
         */
        fun required(k: String, positive: Boolean = false, max: Double? = null) {
            val v = n(k)
            // With positive and max 24.0, "0" fails, "24" passes and "24.5" fails.
            if (v == null || (positive && v <= 0.0) || (max != null && v > max)) {
                r += Issue(
                    k,
                    if (max != null) "Informe um valor ${if (positive) "maior que zero e " else ""}até $max."
                    else if (positive) "Informe um valor maior que zero."
                    else "Informe um número válido ou zero.",
                    if (max != null) "Enter a value ${if (positive) "above zero and " else ""}up to $max."
                    else if (positive) "Enter a value above zero."
                    else "Enter a valid number or zero."
                )
            }
        }

        when (stage) {
            "fixed0" -> if (d.owner != "rented") listOf("vehicleValue", "ipvaPercent", "depreciationPercent").forEach { required(it) }
            "fixed1" -> {
                // Insurance and licensing apply to owned and financed cars only; the other fixed
                // cost and the share apply to every owner type.
                if (d.owner != "rented") listOf("insurance", "licensing").forEach { required(it) }
                required("otherFixed")
                required("share", max = 100.0)
            }
            "fixed2" -> when (d.owner) {
                "rented" -> {
                    required("rental")
                    // The extra-km charge is optional and is checked only when something other
                    // than blanks was entered.
                    if (d.values["rentalExtraKmCharge"].orEmpty().isNotBlank()) required("rentalExtraKmCharge")
                }
                "financed" -> {
                    listOf("installment", "interest", "fees").forEach { required(it) }
                    val installment = n("installment")
                    val interest = n("interest")
                    val fees = n("fees")
                    // Runs only when all three values parse. For example, installment 1000,
                    // interest 600 and fees 500 give 1100 > 1000, which is flagged on "interest".
                    if (installment != null && interest != null && fees != null && interest + fees > installment) {
                        r += Issue(
                            "interest",
                            "Juros e encargos não podem superar a parcela.",
                            "Interest and fees cannot exceed the installment."
                        )
                    }
                }
            }
            "fuel" -> {
                if (d.fuel !in setOf("gasoline", "ethanol", "diesel", "gnv", "electric", "hybrid")) {
                    r += Issue("fuel", "Selecione o combustível.", "Choose fuel type.")
                }
                if (d.fuel == "hybrid") required("hybridShare", max = 100.0)
                val share = n("hybridShare")
                // Hybrid share 0 needs electricity inputs only, and share 100 needs fuel inputs
                // only. An unparsable share needs both. A fuel outside the list still needs fuel
                // inputs.
                val needsFuel = d.fuel != "electric" && (d.fuel != "hybrid" || share == null || share > 0.0)
                if (needsFuel) {
                    required("fuelPrice")
                    required("consumption", positive = true)
                }
                val needsElectricity = d.fuel == "electric" || (d.fuel == "hybrid" && (share == null || share < 100.0))
                if (needsElectricity) {
                    required("electricPrice")
                    required("electricUse")
                }
            }
            "hours" -> {
                required("hoursDay", positive = true, max = 24.0)
                required("drivingHours", positive = true, max = 24.0)
                val work = n("hoursDay")
                val driving = n("drivingHours")
                // Compared only when both values parse, so a bad entry is reported once, by
                // required.
                if (work != null && driving != null && driving > work) {
                    r += Issue(
                        "drivingHours",
                        "O tempo em movimento não pode superar o trabalhado.",
                        "Driving time cannot exceed work time."
                    )
                }
            }
            "maint" -> if (!coveredMaintenance) {
                // A stage passes only with at least one row or with the no-maintenance flag set.
                if (!d.noMaintenance && d.maintenance.isEmpty()) {
                    r += Issue(
                        "maintenance",
                        "Adicione uma revisão ou marque Sem custo de revisões.",
                        "Add maintenance or select no scheduled maintenance cost."
                    )
                }
                // Rows are ignored entirely once noMaintenance is set.
                if (!d.noMaintenance) d.maintenance.forEachIndexed { index, maintenance ->
                    val amount = DriverCostBreakdownRules.number(maintenance.amount)
                    if (amount == null) {
                        r += Issue(
                            "maintenance.$index.amount",
                            "Informe o custo da revisão ou zero.",
                            "Enter maintenance cost or zero."
                        )
                    }
                    // A row costing zero needs no interval.
                    if (amount != null && amount > 0.0) {
                        val interval = DriverCostBreakdownRules.number(maintenance.interval)
                        if (interval == null || interval <= 0.0) {
                            r += Issue(
                                "maintenance.$index.interval",
                                "Informe o intervalo em km.",
                                "Enter the interval in km."
                            )
                        }
                    }
                }
            }
            "tires" -> {
                // Tires are checked unless the car is rented with tires covered. A missing or
                // unparsable tire cost counts as 0 here, so tireKm is not demanded for it.
                if (d.owner != "rented" || "tires" !in d.covered) {
                    required("tires")
                    if ((n("tires") ?: 0.0) > 0.0) required("tireKm", positive = true)
                }
                if (!coveredMaintenance) required("corrective")
            }
            "distance" -> {
                if (!DriverCostBreakdownRules.validMonth(d.month)) {
                    r += Issue(
                        "month",
                        "Use um mês válido no formato AAAA-MM.",
                        "Use a valid month in YYYY-MM format."
                    )
                }
                required("kmDay", positive = true)
                // Day numbers outside 1..7 give the same "select a workday" issue as an empty set.
                if (d.weekdays.isEmpty() || d.weekdays.any { it !in 1..7 }) {
                    r += Issue(
                        "weekdays",
                        "Selecione pelo menos um dia de trabalho.",
                        "Select at least one workday."
                    )
                }
            }
        }
        return r
    }

    /**
     * Issues come out grouped in this stage order, not in the order the stages are shown.
     */
    fun all(d: GuidedCostDraft): List<Issue> =
        listOf("fixed0", "fixed1", "fixed2", "maint", "tires", "fuel", "distance", "hours")
            .flatMap { issues(d, it) }
}
