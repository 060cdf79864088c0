/*
 * Turns an inclusive date span into epoch-millisecond bounds in a given zone and tests timestamps
 * against them.
 */
package br.com.calvizo.app

import java.time.LocalDate
import java.time.ZoneId

/** Inclusive local-date interval resolved into half-open epoch milliseconds. */
data class FinancialPeriodRange(
    val start: LocalDate,
    val endInclusive: LocalDate,
    val zone: ZoneId,
) {
    init {
        require(!endInclusive.isBefore(start))
    }

    val startMillis: Long = start.atStartOfDay(zone).toInstant().toEpochMilli()
    /**
     * Midnight after endInclusive, so all of the last day counts, even on days longer or shorter
     * than 24 hours.
     */
    val endExclusiveMillis: Long = endInclusive.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Null and non-positive timestamps are never inside.
     */
    operator fun contains(at: Long?): Boolean =
        at != null && at > 0L && at >= startMillis && at < endExclusiveMillis
}
