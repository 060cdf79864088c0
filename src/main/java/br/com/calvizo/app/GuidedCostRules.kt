/*
 * Turns a guided questionnaire draft into a driver's monthly cost result. calculate validates the
 * draft, counts working days in the chosen month, scales daily kilometres and hours to the month,
 * and derives per-km and fixed costs from ownership type and fuel before passing them to
 * DriverCostBreakdownRules.evaluate. It then rebuilds a per-item table and checks it against the
 * evaluated monthly total. Any failed check or missing number throws inside runCatching, so the
 * caller gets null instead of an exception.
 */
package br.com.calvizo.app

import java.time.YearMonth
import kotlin.math.abs

/**
 * Guided cost calculations. Percentages are entered directly from 0 to 100; invalid input
 * returns null.
 */
object GuidedCostRules {
    fun calculate(d: GuidedCostDraft): GuidedCostResult? = runCatching {
        require(d.owner in setOf("owned", "financed", "rented") && d.fuel in setOf("gasoline", "ethanol", "diesel", "gnv", "electric", "hybrid"))
        val rented = d.owner == "rented"
        val month = YearMonth.parse(d.month)
        require(month.year in 1900..9999)
        require(d.weekdays.isNotEmpty() && d.weekdays.all { it in 1..7 })
        // Counts the month's days whose weekday number (Monday 1 to Sunday 7) is selected; a
        // 30-day month starting on Monday with weekdays 1..5 gives 22.
        val days = (1..month.lengthOfMonth()).count { day -> d.weekdays.contains(month.atDay(day).dayOfWeek.value) }
        // Reads a numeric draft value; a missing or unparsable entry throws, which ends the whole
        // calculation as null.
        fun m(k: String) = DriverCostBreakdownRules.number(d.values[k].orEmpty()) ?: error("Missing $k")
        // Items covered by the rental contract cost nothing to the driver.
        fun covered(k: String) = rented && k in d.covered
        val km = m("kmDay") * days
        val hours = m("hoursDay") * days
        val driven = m("drivingHours") * days
        // Hours per day may not exceed 24, and monthly driving hours may not exceed monthly
        // working hours.
        require(km > 0 && hours > 0 && driven > 0 && m("hoursDay") <= 24 && driven <= hours)
        val share = m("share")
        require(share <= 100)
        val value = if (rented) 0.0 else m("vehicleValue")
        val ipva = if (rented) 0.0 else value * m("ipvaPercent") / 100
        val ins = if (rented) 0.0 else m("insurance")
        val lic = if (rented) 0.0 else m("licensing")
        // Depreciation is an annual percentage turned monthly: a value of 60000 at 12% gives 600
        // per month.
        val dep = if (rented) 0.0 else value * m("depreciationPercent") / 100 / 12
        val rent = if (rented) m("rental") else 0.0
        val extraKmCharge = if (rented && d.values["rentalExtraKmCharge"].orEmpty().isNotBlank()) m("rentalExtraKmCharge") else 0.0
        val fuelShare = if (d.fuel == "hybrid") m("hybridShare").also { require(it <= 100) } / 100 else if (d.fuel == "electric") 0.0 else 1.0
        val fuelUnit = if (fuelShare > 0) m("fuelPrice") / m("consumption").also { require(it > 0) } else 0.0
        val electric = if (fuelShare < 1) m("electricPrice") * m("electricUse") / 100 else 0.0
        // Blends fuel and electricity by the hybrid share: fuel at 6 / 12 km = 0.5 per km and
        // electricity at 0.8 × 15 / 100 = 0.12 per km, with a 40% share, give 0.5 × 0.4 + 0.12 ×
        // 0.6 = 0.272 per km.
        val oilPerKm = fuelUnit * fuelShare + electric * (1 - fuelShare)
        val maint = if (covered("maintenance") || d.noMaintenance) 0.0 else {
            require(d.maintenance.isNotEmpty())
            // Each maintenance item becomes a cost per km, so 300 every 10000 km gives 0.03;
            // zero-cost items need no interval, while all others need a positive one.
            d.maintenance.sumOf { val cost = DriverCostBreakdownRules.number(it.amount) ?: error("Maintenance amount"); if (cost == 0.0) 0.0 else DriverCostBreakdownRules.number(it.interval).takeIf { i -> i != null && i > 0 }?.let { i -> cost / i } ?: error("Maintenance interval") }
        }
        val tire = if (covered("tires")) 0.0 else m("tires")
        // With no tire cost the divisor is 1.0, so tireKm is never read and the table never
        // divides by zero.
        val kmTire = if (tire == 0.0) 1.0 else m("tireKm").also { require(it > 0) }
        val correctiveVariable = if (covered("maintenance")) 0.0 else m("corrective")
        val installment = if (d.owner == "financed") m("installment") else null
        val interest = if (d.owner == "financed") m("interest") else null
        val fees = if (d.owner == "financed") m("fees") else null
        // Interest and fees are non-null here because all three values come from the same financed
        // check; together they may not exceed the installment.
        if (installment != null) {
            require(interest!! + fees!! <= installment)
        }
        val input = DriverCostBreakdownInput(
            ipva,
            ins,
            lic,
            dep,
            m("otherFixed"),
            share,
            oilPerKm,
            1.0,
            maint,
            1.0,
            correctiveVariable,
            tire,
            kmTire,
            0.0,
            1.0,
            km,
            hours,
            driven,
            days.toDouble(),
            if (rented) CostVehicleOwnership.RENTED else if (d.owner == "financed") CostVehicleOwnership.FINANCED else CostVehicleOwnership.OWNED,
            if (rented) rent + extraKmCharge else null,
            installment,
            monthlyFinancingInterest = interest,
            monthlyFinancingFees = fees
        )
        val costs = DriverCostBreakdownRules.evaluate(input).result ?: error("Invalid costs")
        require(costs.economicComplete)
        // Rebuilds the cost table: per-km items are multiplied by monthly km, annual taxes,
        // insurance and licensing are divided by 12, and fixed items are scaled by the share
        // percentage.
        val fraction = share / 100
        val rows = listOf(
            "Combustível / energia" to oilPerKm * km,
            "Manutenção e reparos" to (maint + correctiveVariable) * km,
            "Pneus" to tire / kmTire * km,
            "IPVA" to ipva / 12 * fraction,
            "Seguro" to ins / 12 * fraction,
            "Licenciamento" to lic / 12 * fraction,
            "Depreciação" to dep * fraction,
            "Outros fixos" to m("otherFixed") * fraction
        ) + if (rented) listOf("Aluguel" to rent * fraction, "Quilometragem extra cobrada" to extraKmCharge * fraction) else listOf("Aluguel ou juros e encargos" to ((interest ?: 0.0) + (fees ?: 0.0)) * fraction)
        // The table must match the evaluated monthly total within 0.001; otherwise the result is
        // null.
        require(abs(rows.sumOf { it.second } - costs.totalPerMonth) < .001)
        // A blank profit field gives null, which leaves revenue null too.
        GuidedCostResult(costs, days, km, hours, driven, if (d.values["profit"].orEmpty().isNotBlank()) m("profit") else null, rows, oilPerKm)
    }.getOrNull()
}
