/*
 * Builds a list of missing or invalid inputs in a guided cost draft and turns it into a bilingual
 * prompt for the user. pending checks the draft's values map and enum fields with two local
 * helpers, and which checks run depends on the ownership type, covered items and fuel type. Each
 * problem is stored with its section key and both Portuguese and English labels. message calls
 * pending and groups the results by section into one text block.
 */
package br.com.calvizo.app

object GuidedCostGuidance {
    /**
     * Each entry carries a section key (fixed, maint, fuel or goals) that message maps to a
     * heading, plus the label in both languages.
     */
    data class Pending(val section: String, val pt: String, val en: String)

    fun pending(d: GuidedCostDraft): List<Pending> {
        val p = mutableListOf<Pending>()
        /**
         * Flags a value when parsing yields null, when it is above max (one billion unless given),
         * or, if positive is set, when it is zero or negative; for example hoursDay "25" with max
         * 24 is flagged.
         */
        fun req(key: String, section: String, pt: String, en: String, positive: Boolean = false, max: Double = 1_000_000_000.0) {
            val n = DriverCostBreakdownRules.number(d.values[key].orEmpty())
            if (n == null || n > max || positive && n <= 0.0) p.add(Pending(section, pt, en))
        }
        /**
         * Flags any value outside the allowed set, so an empty or unknown owner or fuel is
         * reported once.
         */
        fun reqEnum(value: String, allowed: Set<String>, section: String, pt: String, en: String) {
            if (value !in allowed) p.add(Pending(section, pt, en))
        }
        reqEnum(d.owner, setOf("owned", "financed", "rented"), "fixed", "situação do veículo", "vehicle ownership")
        /**
         * The month check and the weekday check both go to the goals section; weekdays must be
         * non-empty and contain only 1 to 7.
         */
        if (!DriverCostBreakdownRules.validMonth(d.month)) p.add(Pending("goals", "mês no formato AAAA-MM", "month in YYYY-MM format"))
        if (d.weekdays.isEmpty() || d.weekdays.any { it !in 1..7 }) p.add(Pending("goals", "dias trabalhados", "workdays"))
        req("kmDay", "goals", "KM por dia (maior que zero)", "daily KM (greater than zero)", true)
        req("hoursDay", "goals", "horas trabalhadas/dia (até 24)", "work hours/day (up to 24)", true, 24.0)
        req("drivingHours", "goals", "horas em movimento/dia", "driving hours/day", true)
        val driving = DriverCostBreakdownRules.number(d.values["drivingHours"].orEmpty())
        val worked = DriverCostBreakdownRules.number(d.values["hoursDay"].orEmpty())
        /**
         * Only compared when both parse, so driving 9 against worked 8 adds this entry, while a
         * blank value is reported only by its own req.
         */
        if (driving != null && worked != null && driving > worked) p.add(Pending("goals", "horas em movimento não podem superar as trabalhadas", "driving hours cannot exceed work hours"))

        req("share", "fixed", "uso profissional (0 a 100%)", "business use (0 to 100%)", max = 100.0)
        req("otherFixed", "fixed", "outros fixos/mês", "other fixed costs/month")
        /**
         * Any owner other than rented, including an invalid one, needs the vehicle fields, so a
         * financed draft needs these and the installment block.
         */
        if (d.owner != "rented") {
            listOf(
                "vehicleValue" to ("valor do veículo" to "vehicle value"),
                "ipvaPercent" to ("IPVA anual (%)" to "annual vehicle tax (%)"),
                "depreciationPercent" to ("depreciação anual (%)" to "annual depreciation (%)"),
                "insurance" to ("seguro/ano" to "insurance/year"),
                "licensing" to ("licenciamento/ano" to "licensing/year")
            ).forEach { (key, labels) -> req(key, "fixed", labels.first, labels.second) }
        }
        if (d.owner == "rented") {
            req("rental", "fixed", "aluguel/mês", "rental/month")
            // The extra-mileage charge is optional: it is checked only when something was entered.
            if (!d.values["rentalExtraKmCharge"].orEmpty().isNullOrBlank()) req("rentalExtraKmCharge", "fixed", "adicional de KM cobrado", "billed extra-mileage charge")
        }
        if (d.owner == "financed") {
            listOf(
                "installment" to ("parcela/mês" to "installment/month"),
                "interest" to ("juros/mês" to "interest/month"),
                "fees" to ("encargos/mês" to "fees/month")
            ).forEach { (key, labels) -> req(key, "fixed", labels.first, labels.second) }
            val installment = DriverCostBreakdownRules.number(d.values["installment"].orEmpty())
            val interest = DriverCostBreakdownRules.number(d.values["interest"].orEmpty())
            val fees = DriverCostBreakdownRules.number(d.values["fees"].orEmpty())
            // With installment 1000, interest 700 and fees 400, the sum 1100 exceeds the
            // installment and is reported.
            if (installment != null && interest != null && fees != null && interest + fees > installment) {
                p.add(Pending("fixed", "juros + encargos não podem superar a parcela", "interest + fees cannot exceed the installment"))
            }
        }

        /**
         * Rented vehicles can have maintenance and tires in covered, which skips their checks.
         */
        val maintenanceCovered = d.owner == "rented" && "maintenance" in d.covered
        if (!maintenanceCovered) {
            // The noMaintenance flag lets an empty maintenance list pass.
            if (!d.noMaintenance && d.maintenance.isEmpty()) p.add(Pending("maint", "adicione uma revisão ou marque Sem custo de revisões", "add maintenance or select No scheduled maintenance cost"))
            if (!d.noMaintenance) {
                d.maintenance.forEachIndexed { index, item ->
                    val amount = DriverCostBreakdownRules.number(item.amount)
                    if (amount == null) p.add(Pending("maint", "valor da revisão ${index + 1}", "maintenance ${index + 1} amount"))
                    // An interval is required only for items with a positive amount, so an item
                    // with amount 0 needs no interval.
                    if (amount != null && amount > 0.0 && DriverCostBreakdownRules.number(item.interval)?.takeIf { it > 0.0 } == null) {
                        p.add(Pending("maint", "intervalo em KM da revisão ${index + 1}", "maintenance ${index + 1} interval in KM"))
                    }
                }
            }
            req("corrective", "maint", "reserva corretiva por KM", "repair reserve per KM")
        }
        val tiresCovered = d.owner == "rented" && "tires" in d.covered
        if (!tiresCovered) {
            req("tires", "maint", "valor do conjunto de pneus", "tire-set cost")
            // Tire life is required, and must be positive, only when the tire-set cost is above
            // zero.
            if ((DriverCostBreakdownRules.number(d.values["tires"].orEmpty()) ?: 0.0) > 0.0) req("tireKm", "maint", "vida útil dos pneus em KM", "tire life in KM", positive = true)
        }

        reqEnum(d.fuel, setOf("gasoline", "ethanol", "diesel", "gnv", "electric", "hybrid"), "fuel", "tipo de combustível ou energia", "fuel or energy type")
        /**
         * Parsed before the hybrid check so it can decide which energy inputs are needed.
         */
        val fuelShare = DriverCostBreakdownRules.number(d.values["hybridShare"].orEmpty())
        if (d.fuel == "hybrid") req("hybridShare", "fuel", "percurso com combustível (0 a 100%)", "fuel-powered distance (0 to 100%)", max = 100.0)
        /**
         * For a hybrid, share 0 skips fuel inputs and share 100 skips electric inputs; a blank or
         * invalid share requires both, and an unknown fuel type requires fuel inputs only.
         */
        val needFuel = d.fuel != "electric" && (d.fuel != "hybrid" || fuelShare == null || fuelShare > 0.0)
        if (needFuel) {
            req("fuelPrice", "fuel", "preço do combustível", "fuel price")
            req("consumption", "fuel", "consumo em KM/l ou KM/m³ (maior que zero)", "consumption in KM/l or KM/m³ (greater than zero)", positive = true)
        }
        val needElectric = d.fuel == "electric" || (d.fuel == "hybrid" && (fuelShare == null || fuelShare < 100.0))
        if (needElectric) {
            req("electricPrice", "fuel", "preço da energia por kWh", "energy price per kWh")
            req("electricUse", "fuel", "consumo em kWh/100KM", "energy use in kWh/100KM")
        }
        return p
    }

    fun message(d: GuidedCostDraft, english: Boolean = false): String {
        val pending = pending(d)
        if (pending.isEmpty()) return if (english) {
            "Review the entered amounts and totals. No missing field was identified; very large or inconsistent values can prevent calculation."
        } else {
            "Revise os valores e totais informados. Não foi identificado campo em branco; valores muito altos ou inconsistentes podem impedir o cálculo."
        }
        val labels = mapOf(
            "fixed" to ("Custos fixos" to "Fixed costs"),
            "maint" to ("Manutenção e pneus" to "Maintenance and tires"),
            "fuel" to ("Combustível e energia" to "Fuel and energy"),
            "goals" to ("Jornada e metas" to "Workdays and goals")
        )
        // groupBy keeps sections in the order of their first pending item, and every section key
        // used in pending is present in labels.
        return (if (english) "Fill in or correct:\n" else "Preencha ou corrija:\n") + pending.groupBy { it.section }.entries.joinToString("\n") { (section, items) ->
            val title = labels.getValue(section).let { if (english) it.second else it.first }
            "• $title: ${items.joinToString(", ") { if (english) it.en else it.pt }}."
        } + if (english) {
            "\nBlank amounts remain unknown. Enter zero explicitly for expenses that do not apply; consumption, distance and hours need valid inputs."
        } else {
            "\nValores vazios permanecem não informados. Digite zero nas despesas que não se aplicam; consumo, distância e horas precisam de dados válidos."
        }
    }
}
