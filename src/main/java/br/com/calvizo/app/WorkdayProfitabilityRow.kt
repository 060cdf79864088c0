/*
 * Holds one day's totals of periods, distance, time, rides and money, and derives net earnings and
 * per-km or per-hour rates; every rate goes through ratio, so rates stay null while the journal is
 * missing or a period is open.
 */
package br.com.calvizo.app

import java.time.LocalDate

data class WorkdayProfitabilityRow(
    val day: LocalDate?,
    val periods: Int,
    val openPeriods: Int,
    val km: Double?,
    val millis: Long?,
    val accepted: Int,
    val completed: Int,
    val declined: Int,
    val revenue: Double?,
    val cost: Double?,
    val missingJournal: Boolean = false,
    val unknownCosts: Int = 0,
    val initialKm: Double? = null,
    val finalKm: Double? = null,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
) {
    val net: Double? get() = if (revenue != null && cost != null) revenue - cost else null

    /** Indicadores por km/h so aparecem com jornada e periodo(s) fechados. */
    private val complete: Boolean get() = !missingJournal && openPeriods == 0

    /**
     * Also null when either value is null, the divisor is zero or negative, or the quotient is
     * infinite or NaN.
     */
    private fun ratio(n: Double?, d: Double?): Double? =
        if (complete && n != null && d != null && d > 0) (n / d).takeIf { it.isFinite() } else null

    val grossPerKm: Double? get() = ratio(revenue, km)
    /**
     * Milliseconds become hours: 5_400_000 ms is 1.5 h, so a net of 90 gives 60 per hour.
     */
    val netPerHour: Double? get() = ratio(net, millis?.let { it.toDouble() / 3_600_000.0 })
    val grossPerHour: Double? get() = ratio(revenue, millis?.let { it.toDouble() / 3_600_000.0 })
    val ridesPerHour: Double? get() = ratio(completed.toDouble(), millis?.let { it.toDouble() / 3_600_000.0 })
    val kmPerHour: Double? get() = ratio(km, millis?.let { it.toDouble() / 3_600_000.0 })
}
