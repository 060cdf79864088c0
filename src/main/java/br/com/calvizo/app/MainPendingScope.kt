package br.com.calvizo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Partitions pending rows by the local day of `acceptedAt`; every row is retained, and rows with a
 * missing or invalid `acceptedAt` go to the second list.
 */
object MainPendingScope {
    /**
     * Null for a missing, zero or negative time, or one outside Instant's range.
     */
    fun day(row: AcceptedRide, zone: ZoneId): LocalDate? =
        row.acceptedAt?.takeIf { it > 0 }?.let { runCatching { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }.getOrNull() }

    /**
     * Indexes keep each row's position in the input, and both lists keep input order.
     */
    fun partition(rows: List<AcceptedRide>, date: LocalDate, zone: ZoneId):
        Pair<List<IndexedValue<AcceptedRide>>, List<IndexedValue<AcceptedRide>>> {
        val indexed = rows.withIndex()
        return indexed.partition { day(it.value, zone) == date }
    }
}
