/*
 * Checks whether a stored rate still belongs to the draft it was computed from, and rebuilds that
 * draft's calculation when it does. Each draft type has a fingerprint: a SHA-256 hash over its
 * inputs. selected reads the stamp's source and recomputes that draft's fingerprint. It then calls
 * matches, which compares both the fingerprint and the rate's Float bits, before calling guided or
 * legacy. displayRate and rounded format and bound rates on their own.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest

object CostSourceRules {

    fun displayRate(rate: Double): String {
        // Going through Float's string form and then stripping zeros gives short text, which is
        // then padded to two decimals: 1.5 becomes "1.5", then "1.50", then "R$1,50".
        val value = BigDecimal(rate.toFloat().toString()).stripTrailingZeros()
        val text = (if (value.scale() < 2) value.setScale(2) else value).toPlainString()
        return "R$${text.replace('.', ',')}"
    }

    /**
     * Returns null for NaN, infinities, negatives or values over one billion; otherwise rounds
     * half-up to two decimals, so 2.345 gives 2.35.
     */
    fun rounded(rate: Double): Double? =
        rate.takeIf { it.isFinite() && it >= 0.0 && it <= 1_000_000_000.0 }
            ?.toBigDecimal()?.setScale(2, RoundingMode.HALF_UP)?.toDouble()

    // Each part is length-prefixed before hashing; the digest is returned as lowercase hex.
    private fun digest(parts: List<String>): String {
        // Without length prefixes ["ab","c"] and ["a","bc"] would hash alike; with them they
        // become "2:ab1:c" and "1:a2:bc".
        val source = parts.joinToString("") { "${it.length}:$it" }
        val hash = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        return hash.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    fun guidedFingerprint(draft: GuidedCostDraft): String {
        // Weekdays and covered items are sorted, so selection order does not change the hash.
        val scalar = listOf(draft.owner, draft.fuel, draft.month,
            draft.weekdays.sorted().joinToString(","), draft.covered.sorted().joinToString(","),
            draft.noMaintenance.toString())
        // "profit" is excluded, so changing only it keeps the fingerprint; sorting the keys fixes
        // the map order.
        val values = draft.values.filterKeys { it != "profit" }.toSortedMap()
            .flatMap { listOf(it.key, it.value) }
        val maintenance = draft.maintenance.flatMap {
            listOf(it.name, it.amount, it.interval)
        }
        return digest(scalar + values + maintenance)
    }

    fun legacyFingerprint(draft: DriverCostBreakdownDraft): String {
        val scalar = listOf(draft.ownership.name, draft.rentalPeriod.name,
            draft.financingPeriod.name, draft.referenceMonth, draft.covered.map { it.name }
                .sorted().joinToString(","), draft.repairDescription)
        val values = draft.values.toSortedMap().flatMap { listOf(it.key, it.value) }
        val rentals = draft.rentalSchedule.flatMap { listOf(it.month, it.amount) }
        val financings = draft.financingSchedule.flatMap { listOf(it.month, it.amount) }
        return digest(scalar + values + rentals + financings)
    }

    fun matches(stamp: CostSourceStamp?, rate: Double?, currentFingerprint: String?): Boolean {
        if (stamp == null || rate == null) return false
        if (!rate.isFinite() || rate < 0.0) return false
        // Float bits must be identical, so the rate must equal the stamped value at Float
        // precision.
        return rate.toFloat().toRawBits() == stamp.rateBits &&
            stamp.fingerprint == currentFingerprint
    }

    fun guided(draft: GuidedCostDraft): CostSourceCalculation? {
        val calculated = GuidedCostRules.calculate(draft) ?: return null
        // Share of driving on liquid fuel: 1 for liquid fuels, hybridShare as a percentage divided
        // by 100 for hybrid, and null for any other fuel, which leaves consumption null.
        val liquidShare = when (draft.fuel) {
            "gasoline", "ethanol", "diesel" -> 1.0
            "hybrid" -> DriverCostBreakdownRules.number(draft.values["hybridShare"].orEmpty())?.div(100)
            else -> null
        }
        // Consumption is scaled by the liquid share: consumption 12 with hybridShare 50 gives 12 /
        // 0.5 = 24.
        val consumption = if (liquidShare != null && liquidShare > 0.0) {
            DriverCostBreakdownRules.number(draft.values["consumption"].orEmpty())
                ?.takeIf { it > 0.0 }
                ?.let { it / liquidShare }
        } else {
            null
        }
        return CostSourceCalculation(calculated.costs, calculated.km, calculated.hours,
            calculated.driven, calculated.days.toDouble(), calculated.rows, calculated.profit,
            draft.weekdays.size, consumption)
    }

    fun legacy(draft: DriverCostBreakdownDraft): CostSourceCalculation? {
        val input = draft.toInput()
        // Yields null unless validation gives an economically complete result and all four monthly
        // inputs are present.
        val result = draft.validation().result ?: return null
        if (!result.economicComplete) return null
        val km = input.professionalKmPerMonth ?: return null
        val hours = input.workedHoursPerMonth ?: return null
        val driven = input.drivingHoursPerMonth ?: return null
        val days = input.workedDaysPerMonth ?: return null
        return CostSourceCalculation(
            result,
            km,
            hours,
            driven,
            days,
            listOf("Fixos profissionais" to result.fixedPerMonth,
                "Variáveis do mês" to result.variablePerKm * km),
            consumptionKmPerLiter = input.kmPerLiter?.takeIf { it > 0.0 })
    }

    fun selected(
        stamp: CostSourceStamp?,
        rate: Double?,
        guidedDraft: GuidedCostDraft?,
        legacyDraft: DriverCostBreakdownDraft?
    ): CostSourceCalculation? = when (stamp?.source) {
        // A draft is only recalculated when the stamp matches its current fingerprint; a missing
        // draft or a mismatch yields null.
        CostSource.GUIDED -> guidedDraft
            ?.takeIf { matches(stamp, rate, guidedFingerprint(it)) }
            ?.let(::guided)
        CostSource.LEGACY -> legacyDraft
            ?.takeIf { matches(stamp, rate, legacyFingerprint(it)) }
            ?.let(::legacy)
        else -> null
    }
}
