/*
 * Checks a captured offer row and rebuilds its trip result. timestamp accepts only positive times
 * that are at most one minute past now and not expired. result reruns TripCalculator on the row's
 * fare, km and minutes, then lays the stored values over the output. canRegister combines both
 * with checks on package, choice, id and hash.
 */
package br.com.calvizo.app

import kotlin.text.Regex

internal object CapturedOfferAccountingRules {
    fun timestamp(
        row: DecisionHistoryEntry,
        now: Long = System.currentTimeMillis()
    ): Long? {
        val timestamp = row.dateTimestamp ?: return null
        return timestamp.takeIf { it > 0L && it <= now + 60_000 && !DecisionHistoryRules.expired(it, now) }
    }

    fun result(row: DecisionHistoryEntry): TripResult? {
        val fare = row.fare.positive() ?: return null
        val km = row.km.positive() ?: return null
        val minutes = row.minutes.positive() ?: return null
        // The saved cost snapshot counts only if its flag is set, cost per km and cost are finite
        // and non-negative, and balance is finite; otherwise cost is evaluated at zero.
        val hasSnapshot = row.hasCostSnapshot &&
            row.costPerKmUsed.nonNegativeFinite() &&
            row.estimatedCost.nonNegativeFinite() &&
            row.estimatedBalance?.isFinite() == true
        val calculated = TripCalculator.evaluate(
            input = TripInput(fare, 0.0, km, 0.0, minutes),
            criteria = DriverCriteria(
                0.0, 0.0,
                if (hasSnapshot) row.costPerKmUsed!! else 0.0,
                hasSnapshot
            )
        ) ?: return null
        // A positive stored perKm or perHour and a recognised stored grade override the
        // recalculated values.
        return calculated.copy(
            estimatedCost = if (hasSnapshot) row.estimatedCost!! else 0.0,
            estimatedBalance = if (hasSnapshot) row.estimatedBalance!! else 0.0,
            perKm = row.perKm.positive() ?: calculated.perKm,
            perHour = row.perHour.positive() ?: calculated.perHour,
            grade = row.grade.takeIf { it in setOf("BOA", "ATENÇÃO", "RUIM") } ?: calculated.grade
        )
    }

    fun canRegister(
        row: DecisionHistoryEntry,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        val expectedPrefix = "${row.packageName}:"
        if ((row.packageName !in AutomaticOfferRules.packages) || row.choice !in
            DecisionHistoryRules.choices ||
            !row.id.startsWith(expectedPrefix)
        ) return false
        // With packageName com.x, id com.x:42 passes, while com.x:0, com.x:abc and com.y:42 all
        // fail.
        val stableId = row.id.removePrefix(expectedPrefix).toLongOrNull() ?: return false
        if (stableId <= 0L) return false
        val hash = row.snapshotHash ?: return false
        // The hash must be exactly 64 lowercase hex characters.
        if (!hash.matches(Regex("[a-f0-9]{64}")) || timestamp(row, now) == null) return false
        return result(row) != null
    }

    private fun Double?.positive(): Double? = this?.takeIf { it.isFinite() && it > 0.0 }

    private fun Double?.nonNegativeFinite(): Boolean = this != null && this.isFinite() && this >= 0.0
}
