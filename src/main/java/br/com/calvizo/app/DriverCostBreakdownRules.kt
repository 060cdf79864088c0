/*
 * Validates a driver's cost inputs and turns them into monthly, per-km, per-hour and per-day cost
 * rates, both as economic (accrual) cost and as cash outflow. evaluate is the entry point. It
 * collects every validation message in one list through required, expense and intervalRate, and
 * calls vehiclePayment for the rental or financing payment. It builds a DriverCostBreakdownResult
 * only when no message was collected and every derived value stays within MAX_VALUE.
 * combinedReference prices a single operation from such a result, while number and validMonth
 * parse text fields on their own.
 */
package br.com.calvizo.app

import java.time.YearMonth

object DriverCostBreakdownRules {
    /**
     * Upper bound shared by inputs and derived values; anything above it is treated as out of
     * range.
     */
    private const val MAX_VALUE = 1_000_000_000.0

    /**
     * Only plain digits with at most one dot or comma separator pass, so "12,5" gives 12.5 while
     * "-3", "1e3", "1.2.3" or blank text give null.
     */
    fun number(text: String): Double? {
        val value = text.trim()
        if (!value.matches(Regex("[0-9]+([.,][0-9]+)?"))) return null
        val result = value.replace(',', '.').toDoubleOrNull() ?: return null
        return result.takeIf { !it.isInfinite() && !it.isNaN() && it in 0.0..MAX_VALUE }
    }

    /**
     * The regex enforces the AAAA-MM shape, and YearMonth.parse then rejects impossible months
     * such as "2024-13"; a parse failure becomes false instead of throwing.
     */
    fun validMonth(text: String): Boolean = text.matches(Regex("[0-9]{4}-[0-9]{2}")) && runCatching {
        YearMonth.parse(text).year in 1900..9999
    }.getOrDefault(false)

    /**
     * Returns either a summary or messages, never both; an owned vehicle has no payment and yields
     * neither.
     */
    fun vehiclePayment(input: DriverCostBreakdownInput): Pair<VehiclePaymentSummary?, List<String>> {
        if (input.ownership == CostVehicleOwnership.OWNED) return null to emptyList()
        val label = if (input.ownership == CostVehicleOwnership.RENTED) "Aluguel" else "Financiamento"
        return when (input.vehiclePaymentPeriod) {
            VehiclePaymentPeriod.MONTHLY -> {
                val monthly = if (input.ownership == CostVehicleOwnership.RENTED) input.monthlyRental else input.monthlyFinancingInstallment
                // A missing financing installment is not an error here; evaluate instead marks the
                // economic cost as partial. A missing rental is an error.
                if (monthly == null && input.ownership == CostVehicleOwnership.FINANCED) return null to emptyList()
                // The derived annual figure must also fit, so any monthly value above MAX_VALUE /
                // 12 is rejected.
                if (monthly == null || !vehiclePaymentValid(monthly) || monthly * 12 > MAX_VALUE) return null to listOf("$label mensal inválido")
                VehiclePaymentSummary(monthly, monthly * 12, VehiclePaymentPeriod.MONTHLY) to emptyList()
            }
            VehiclePaymentPeriod.ANNUAL -> {
                val annual = input.annualVehiclePayment
                if (annual == null || !vehiclePaymentValid(annual)) return null to listOf("$label anual inválido")
                // Example: an annual payment of 12000 gives 1000 per month.
                VehiclePaymentSummary(annual / 12, annual, VehiclePaymentPeriod.ANNUAL) to emptyList()
            }
            VehiclePaymentPeriod.SCHEDULE -> {
                val schedule = input.paymentSchedule
                if (schedule.isEmpty() || schedule.size > 120) return null to listOf("Informe de 1 a 120 meses do cronograma")
                if (schedule.any { !validMonth(it.month) || !vehiclePaymentValid(it.amount) }) return null to listOf("Cronograma: use mês AAAA-MM e valor válido")
                // Each month may appear once, so the reference month later matches at most one
                // entry and single cannot throw.
                if (schedule.map { it.month }.distinct().size != schedule.size) return null to listOf("Cronograma com mês repetido; informe um total por mês")
                val reference = input.referenceMonth
                if (reference == null || !validMonth(reference)) return null to listOf("Selecione o mês de referência do cronograma")
                if (schedule.none { it.month == reference }) return null to listOf("Mês de referência ausente no cronograma; não será estimado como zero")
                // The not-null assertion holds because the check above already rejected any null
                // amount.
                val total = schedule.sumOf { it.amount!! }
                if (total > MAX_VALUE) return null to listOf("Total do cronograma fora do limite")
                val current = schedule.single { it.month == reference }.amount!!
                // The monthly figure is only the reference month's amount; no annual figure is
                // set, and the schedule total and entry count are kept instead.
                VehiclePaymentSummary(
                    current, null, VehiclePaymentPeriod.SCHEDULE, reference,
                    total, schedule.size
                ) to emptyList()
            }
        }
    }

    private fun vehiclePaymentValid(value: Double?): Boolean =
        value != null && !value.isInfinite() && !value.isNaN() && value in 0.0..MAX_VALUE

    fun evaluate(input: DriverCostBreakdownInput): DriverCostBreakdownValidation {
        val errors = mutableListOf<String>()
        // On failure, required records the label and returns 0.0, so later arithmetic keeps
        // running and every message is collected; the numbers are discarded if any message exists.
        val professional = required(errors, input.professionalPercent, "Uso profissional entre 0 e 100%")
        if (professional > 100.0) errors += "Uso profissional entre 0 e 100%"
        // Items covered by the rental count as zero and need no input.
        val annualTaxesInsurance =
            expense(input, errors, input.annualIpva, "IPVA anual", RentalCoveredCost.IPVA) +
            expense(input, errors, input.annualInsurance, "Seguro anual", RentalCoveredCost.INSURANCE) +
            expense(input, errors, input.annualLicensing, "Licenciamento anual", RentalCoveredCost.LICENSING)
        val (vehiclePayment, paymentErrors) = vehiclePayment(input)
        errors += paymentErrors
        // For a rented vehicle the rental replaces depreciation; owned and financed vehicles use
        // the depreciation estimate.
        val vehicleFixed = if (input.ownership == CostVehicleOwnership.RENTED) {
            vehiclePayment?.monthly ?: 0.0
        } else required(errors, input.monthlyDepreciation, "Depreciação mensal estimada")
        val fixed = required(errors, input.monthlyOtherFixed, "Outros fixos mensais")
        // Interest and fees are optional and are validated only when given; otherwise they stay
        // null.
        val interest = if (input.ownership == CostVehicleOwnership.FINANCED && input.monthlyFinancingInterest != null) required(errors, input.monthlyFinancingInterest, "Juros mensais do financiamento") else null
        val fees = if (input.ownership == CostVehicleOwnership.FINANCED && input.monthlyFinancingFees != null) required(errors, input.monthlyFinancingFees, "Encargos mensais do financiamento") else null
        // The 0.005 tolerance allows for cent rounding: an installment of 1000 with interest 700
        // and fees 300.004 still passes.
        if (input.ownership == CostVehicleOwnership.FINANCED && vehiclePayment != null && (interest ?: 0.0) + (fees ?: 0.0) > vehiclePayment.monthly + 0.005) {
            errors += "Juros e encargos não podem superar a parcela do período"
        }
        // Economic cost is complete unless a financed vehicle lacks the installment, interest or
        // fees.
        val economicComplete = !(input.ownership == CostVehicleOwnership.FINANCED && (vehiclePayment == null || interest == null || fees == null))
        // Only the professional share counts. Example: annual taxes 1200, depreciation 500, other
        // fixed 200 at 80% give (100 + 500 + 200) * 0.8 = 640.
        val fixedMonthly = (annualTaxesInsurance / 12 + vehicleFixed + fixed +
            (interest ?: 0.0) + (fees ?: 0.0)) * professional / 100
        val fuelPrice = required(errors, input.fuelPerLiter, "Preço do combustível por litro")
        val consumption = required(errors, input.kmPerLiter, "Consumo em km/l", positive = true)
        // consumption is 0.0 only after a failed check that has already added a message.
        val fuelPerKm = if (consumption > 0.0) fuelPrice / consumption else 0.0
        val preventive = intervalRate(input, errors, input.preventiveAmount, input.preventiveIntervalKm, "Preventiva", RentalCoveredCost.PREVENTIVE)
        val correctiveReserve = expense(input, errors, input.correctiveReservePerKm, "Reserva corretiva por km", RentalCoveredCost.CORRECTIVE)
        val tires = intervalRate(input, errors, input.tireSetAmount, input.tireLifeKm, "Pneus", RentalCoveredCost.TIRES)
        val repairs = intervalRate(input, errors, input.repairAmount, input.repairIntervalKm, "Outros reparos", RentalCoveredCost.REPAIRS)
        val variablePerKm = fuelPerKm + preventive + correctiveReserve + tires + repairs

        // The positive flag makes zero invalid here because these values are later used as
        // divisors.
        val km = required(errors, input.professionalKmPerMonth, "Quilômetros profissionais por mês", true)
        val workedHours = required(errors, input.workedHoursPerMonth, "Horas trabalhadas por mês", true)
        val drivingHours = required(errors, input.drivingHoursPerMonth, "Horas rodadas por mês", true)
        val workedDays = required(errors, input.workedDaysPerMonth, "Dias trabalhados por mês", true)
        if (workedDays > 31.0) errors += "Dias trabalhados: máximo 31 por mês"
        if (workedHours > workedDays * 24.0) errors += "Horas trabalhadas incompatíveis com os dias informados"
        if (drivingHours > workedHours) errors += "Horas rodadas não podem superar as trabalhadas"

        val financing = if (input.ownership == CostVehicleOwnership.FINANCED) vehiclePayment?.monthly else null
        // distinct keeps each message once in the returned list.
        if (errors.isNotEmpty()) return DriverCostBreakdownValidation(null, errors.distinct())

        val accrualFixed = fixedMonthly
        val accrualVariable = variablePerKm * km
        val accrualMonthly = accrualFixed + accrualVariable
        // The cash view replaces depreciation with money actually paid: the rental or the full
        // installment, or nothing for an owned vehicle. A financed vehicle without an installment
        // gets no cash figures.
        val cashFixed = if (input.ownership == CostVehicleOwnership.FINANCED && financing == null) null else
            (annualTaxesInsurance / 12 + fixed + when (input.ownership) {
                CostVehicleOwnership.OWNED -> 0.0
                // Safe to assert here because, with no errors, a rented vehicle always has a valid
                // payment summary.
                CostVehicleOwnership.RENTED -> vehiclePayment!!.monthly
                CostVehicleOwnership.FINANCED -> financing!!
            }) * professional / 100
        val cashRates = cashFixed?.let {
            val total = it + accrualVariable
            CostCashFlowRates(total, total / workedDays, total / workedHours, total / drivingHours, total / km)
        }
        // listOfNotNull drops the cash rates when cashFixed is null, so only accrual values are
        // range-checked then.
        val calculatedValues = listOfNotNull(
            accrualFixed,
            variablePerKm,
            accrualMonthly,
            accrualMonthly / km,
            accrualMonthly / workedHours,
            accrualMonthly / drivingHours,
            accrualMonthly / workedDays,
            cashRates?.perMonth,
            cashRates?.perDay,
            cashRates?.perWorkedHour,
            cashRates?.perDrivingHour,
            cashRates?.perKm
        )
        // Small hour or day counts can inflate the per-unit rates beyond MAX_VALUE; the whole
        // result is rejected rather than reporting some of the values.
        if (calculatedValues.any { it.isInfinite() || it.isNaN() || it < 0.0 || it > MAX_VALUE }) {
            return DriverCostBreakdownValidation(null, listOf("Valores fora do limite de cálculo; revise custos e jornada"))
        }
        val result = DriverCostBreakdownResult(
            fixedPerMonth = accrualFixed,
            variablePerKm = variablePerKm,
            totalPerMonth = accrualMonthly,
            totalPerKm = accrualMonthly / km,
            totalPerWorkedHour = accrualMonthly / workedHours,
            totalPerDrivingHour = accrualMonthly / drivingHours,
            totalPerWorkedDay = accrualMonthly / workedDays,
            financingCashOutflowPerMonth = financing,
            vehiclePayment = vehiclePayment,
            cashFlow = cashRates,
            financingAmortizationPerMonth = if (economicComplete && input.ownership == CostVehicleOwnership.FINANCED) {
                (financing!! - interest!! - fees!!).coerceAtLeast(0.0)
            } else null,
            economicComplete = economicComplete,
            economicLimitations = if (economicComplete) emptyList() else listOf(
                "Custo econômico parcial: informe parcela, juros e encargos do período. " +
                    "A amortização não é custo econômico; a parcela integral aparece somente no desembolso."
            )
        )
        return DriverCostBreakdownValidation(result, emptyList())
    }

    /**
     * Rejects null, NaN, infinite, negative and above-limit values, plus zero when positive is
     * set; each failure appends the label and yields 0.0.
     */
    private fun required(errors: MutableList<String>, value: Double?, label: String, positive: Boolean = false): Double {
        if (value == null || value.isInfinite() || value.isNaN() || value < 0.0 || value > MAX_VALUE ||
            (positive && value <= 0.0)
        ) {
            errors += label
            return 0.0
        }
        return value
    }

    /**
     * Coverage only applies to rented vehicles; for other ownership types the list is ignored.
     */
    private fun covered(input: DriverCostBreakdownInput, item: RentalCoveredCost): Boolean =
        input.ownership == CostVehicleOwnership.RENTED && item in input.coveredByRental

    private fun expense(input: DriverCostBreakdownInput, errors: MutableList<String>, value: Double?, label: String, item: RentalCoveredCost): Double =
        if (covered(input, item)) 0.0 else required(errors, value, label)

    /**
     * Spreads a cost over its distance: tires costing 2000 lasting 40000 km give 0.05 per km. An
     * amount of exactly zero returns early, so no interval is needed; a null amount still goes on
     * to check the interval.
     */
    private fun intervalRate(input: DriverCostBreakdownInput, errors: MutableList<String>, amount: Double?, interval: Double?, label: String, item: RentalCoveredCost): Double {
        if (covered(input, item)) return 0.0
        val cost = required(errors, amount, "$label: valor")
        if (amount == 0.0) return 0.0
        val distance = required(errors, interval, "$label: intervalo em km", positive = true)
        return if (distance > 0.0) cost / distance else 0.0
    }

    /**
     * Returns null when the economic cost is partial or any input is NaN, infinite or negative, or
     * when the hours are not positive.
     */
    fun combinedReference(
        result: DriverCostBreakdownResult,
        workedHoursPerMonth: Double,
        operationKm: Double,
        operationMinutes: Double,
        specificExtras: Double
    ): Double? {
        if (!result.economicComplete || workedHoursPerMonth.isInfinite() || workedHoursPerMonth.isNaN() || workedHoursPerMonth <= 0.0 ||
            listOf(operationKm, operationMinutes, specificExtras).any { it.isInfinite() || it.isNaN() || it < 0.0 }
        ) return null
        // Example: fixedPerMonth 640 over 160 hours for 30 minutes gives 2, plus variablePerKm 0.5
        // times 10 km gives 5, plus extras 2, for a total of 9.
        val value = (result.fixedPerMonth / workedHoursPerMonth * operationMinutes / 60.0) +
            (result.variablePerKm * operationKm) + specificExtras
        return value.takeIf { !it.isInfinite() && !it.isNaN() && it in 0.0..MAX_VALUE }
    }
}
