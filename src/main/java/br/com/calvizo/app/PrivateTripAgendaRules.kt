package br.com.calvizo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

object PrivateTripAgendaRules {
    /** Compact label: at most three words, the first cut to 12 characters and
     *  longer later words abbreviated to 7 characters plus a dot. */
    fun shortTitle(value: String): String = value.trim()
        .split(Regex("\\s+")).filter { it.isNotBlank() }.take(3)
        .mapIndexed { i, w ->
            when {
                // The first word is cut but never dotted.
                i == 0 -> w.take(12)
                // Words of up to eight characters stay whole; "International" becomes "Interna.".
                w.length > 8 -> "${w.take(7)}."
                else -> w
            }
        }.joinToString(" ")

    /** First initial plus last initial with a dot. */
    fun shortCustomer(value: String): String {
        val parts = value.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // "blue river" gives "br.", a single word gives its initial and a dot, and blank input
        // gives "".
        val first = parts.firstOrNull()?.take(1).orEmpty()
        return first + when {
            parts.size > 1 -> "${parts.last().take(1)}."
            parts.isNotEmpty() -> "."
            else -> ""
        }
    }

    /** Whether a quote passes the minimum checks: parseable id, known mode,
     *  bounded text, finite non-negative amounts and a consistent confirmed
     *  state. Any exception counts as invalid. */
    fun valid(q: PrivateTripQuote): Boolean = runCatching {
        // A malformed id throws here, and runCatching turns that into false.
        UUID.fromString(q.id)
        q.revision >= 0 &&
            q.mode in setOf("km", "plan") &&
            q.createdAt > 0 &&
            q.title.isNotBlank() && q.title.length <= 300 &&
            q.customer.length <= 120 &&
            listOf(q.plannedKm, q.plannedMinutes, q.plannedAmount)
                .all { !it.isInfinite() && !it.isNaN() && it >= 0.0 } &&
            q.plannedKm > 0.0 && q.plannedMinutes > 0.0 &&
            listOfNotNull(q.costPerKm, q.costPerHour)
                .all { !it.isInfinite() && !it.isNaN() && it >= 0.0 } &&
            (q.scheduledAt == null || q.scheduledAt > 0) &&
            (!q.confirmed || (q.scheduledAt != null && q.customer.isNotBlank())) &&
            q.fields.size <= 40 &&
            q.fields.all { it.key.length <= 60 && it.value.length <= 1000 }
    }.getOrDefault(false)

    /** Confirmed, not deleted and not yet received quotes scheduled today or
     *  later, de-duplicated by id and ordered by time then id; at most four. */
    fun home(
        rows: List<PrivateTripQuote>,
        receivedIds: Set<String>,
        today: LocalDate,
        zone: ZoneId
    ): List<PrivateTripQuote> = rows
        .filter {
            // De-duplication keeps the first row per id in input order. The limit of four comes
            // after sorting, so the earliest four survive.
            !it.deleted && it.confirmed &&
                it.id !in receivedIds &&
                it.scheduledAt != null &&
                !Instant.ofEpochMilli(it.scheduledAt).atZone(zone).toLocalDate()
                    .isBefore(today)
        }
        .distinctBy { it.id }
        .sortedWith(compareBy<PrivateTripQuote> { it.scheduledAt }.thenBy { it.id })
        .take(4)

    /** Whether the quote is scheduled no later than two days after today. */
    fun soon(q: PrivateTripQuote, today: LocalDate, zone: ZoneId): Boolean {
        val s = q.scheduledAt ?: return false
        // Inclusive: today plus two days counts, and past dates count too.
        return !Instant.ofEpochMilli(s).atZone(zone).toLocalDate().isAfter(today.plusDays(2))
    }

    /** Cost from the measured km and, when an hourly rate is set, the measured
     *  minutes; null when an input is missing or the result is not a finite
     *  non-negative number. */
    fun actualCost(q: PrivateTripQuote, km: Double?, minutes: Double?): Double? {
        val perKm = q.costPerKm ?: return null
        val measuredKm = km ?: return null
        // From here km is the distance cost, shadowing the parameter.
        val km = perKm * measuredKm
        // Minutes are required only when an hourly rate is set. With 2.0 per km, 10 km, 30 per
        // hour and 90 minutes the cost is 20 + 45 = 65.
        val hour = q.costPerHour?.let { perHour ->
            perHour * (minutes ?: return null) / 60.0
        } ?: 0.0
        return (km + hour).takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 }
    }
}
