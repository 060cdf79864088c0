/*
 * Rolls ride, refund, work-interval and odometer history into summaries keyed by zone and by local
 * weekday and hour band, plus overall totals. aggregate filters rides and collapses them by id,
 * applies zone corrections from preferences, and sums valid refunds per ride. It asks times for
 * active milliseconds per key and merges both key sets into summaries, whose reason codes decide
 * qualification. A value that cannot be known exactly becomes null, with a count of its unknown
 * inputs, and each such gap adds a text to the limitations list. context is the one bucketing rule
 * shared by rides, isolated intervals and time slices, so they all land on the same keys.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId

object ZonesHistoryR363 {
    /**
     * services holds the collapsed and corrected rides behind the totals. duplicateRides counts
     * exact repeated records, and conflictingRides counts ids whose records differ.
     */
    data class Aggregation(
        val groups: List<ZonesContextSummaryR363>,
        val total: ZonesTotalsR363,
        val duplicateRides: Int,
        val conflictingRides: Int,
        val limitations: List<String>,
        val services: List<ZonesCompletedRideR363>,
    )

    /**
     * Gives the local weekday (1 Monday to 7 Sunday) and the hour rounded down to a multiple of
     * band. For example, band 3 at 14:20 local gives 14 / 3 * 3 = 12. Two instants share a context
     * exactly when their results are equal.
     */
    fun context(at: Long, zone: ZoneId, band: Int): ZonesContextR363 {
        val local = Instant.ofEpochMilli(at).atZone(zone)
        return ZonesContextR363(local.dayOfWeek.value, local.hour / band * band, band)
    }

    fun aggregate(
        input: ZonesHistoryInputR363,
        preferences: ZonesPreferencesR363,
        from: Long = input.fromInclusive,
        until: Long = input.untilExclusive,
    ): Aggregation {
        // Throws IllegalArgumentException for an empty window, a non-positive cutoff or an invalid
        // config.
        require(from < until && input.cutoff > 0L && preferences.config.valid())
        val config = preferences.config
        // The + 1 lets the exclusive end include events at exactly cutoff. For example, until 1000
        // and cutoff 500 end the query at 501.
        val queryEnd = minOf(until, input.cutoff + 1L)
        // associateBy keeps the last entry per id, so a valid preference area replaces an input
        // area with the same id. Zones that point at invalid areas are later treated as missing.
        val aliveAreas = (input.areas + preferences.areas).filter { it.valid() }.associateBy { it.id }
        val limits = mutableListOf<String>()

        // Counts exact repeats over all rides, including unconfirmed or out-of-window ones. Three
        // identical copies count 2.
        val duplicateIds = input.rides.size - input.rides.distinct().size
        // Uses the same filter as the rides below, so this count matches the ids whose values get
        // blanked there.
        val conflictingRecords = input.rides.filter { it.confirmed && it.id.isNotBlank() && it.rideCount >= 0 && it.serviceAt in from until queryEnd }
            .groupBy { it.id }
            .values
            .sumOf { if (it.distinct().size > 1) 1 else 0 }
        val rides = input.rides.filter { it.confirmed && it.id.isNotBlank() && it.rideCount >= 0 && it.serviceAt in from until queryEnd }
            .groupBy { it.id }
            .values
            .map {
                val first = it.first()
                // For an id with differing records, the first record is kept for its count and
                // time. Its revenue, cost, distance and zone are nulled so that no chosen value
                // enters the sums.
                if (it.distinct().size > 1) first.copy(
                    netRevenueCents = null,
                    costCents = null,
                    km = null,
                    zoneId = null,
                ) else first
            }
            .map { ride ->
                val corrected = preferences.corrections.firstOrNull {
                    // Only the first matching correction applies, and its zoneId replaces the
                    // ride's even when it is null.
                    it.targetKind == "service" && it.serviceId == ride.id
                }
                // A zone that is not among the valid areas becomes null, which files the ride
                // under "Sem zona".
                val effectiveZone = (if (corrected != null) corrected.zoneId else ride.zoneId)?.takeIf { id -> id in aliveAreas }
                // A negative distance or cost is kept as unknown rather than dropping the ride.
                val distance = ride.km?.takeIf { value -> value.signum() >= 0 }
                val cost = ride.costCents?.takeIf { value -> value >= 0 }
                ride.copy(zoneId = effectiveZone, km = distance, costCents = cost)
            }
        if (conflictingRecords > 0) limits += "Registros de mesma identidade divergentes: valores preservados como não informados."

        // A refund id with differing records is left out entirely. The rest are deduplicated by id
        // and summed per serviceId with addExact, which throws ArithmeticException on overflow.
        // Refunds are bounded by cutoff, not by from.
        val refundsById = input.refunds.groupBy { it.id }
        val conflictingRefunds = refundsById.filterValues { it.distinct().size > 1 }.keys
        val validRefunds = input.refunds
            .filter { it.id !in conflictingRefunds && it.at in 1..input.cutoff && it.cents >= 0 }
            .distinctBy { it.id }
            .groupBy { it.serviceId }
            .mapValues { (_, refunds) -> refunds.fold(0L) { acc, value -> Math.addExact(acc, value.cents) } }
        if (conflictingRefunds.isNotEmpty()) limits += "Estornos com identidade divergente não foram somados; resultado parcial."

        // An interval correction replaces zoneId with the correction's value, even when that value
        // is null.
        val workWithPolicy = input.workIntervals.map { interval ->
            val corrected = preferences.corrections.firstOrNull {
                it.targetKind == "interval" && it.serviceId == interval.id
            }
            corrected?.let { rectified -> interval.copy(zoneId = rectified.zoneId) } ?: interval
        }
        val timeResult = times(workWithPolicy, from, queryEnd, input.zone, config.bandHours, aliveAreas.keys)
        limits += timeResult.limits

        val grouped = rides.groupBy { Key(it.zoneId, context(it.serviceAt, input.zone, config.bandHours)) }
        // A key with observed time but no rides still gets a summary with zero money and zero
        // days. Its zero kilometres then add distance_unknown.
        val allKeys = grouped.keys + timeResult.byKey.keys
        val summaries = allKeys.map { key ->
            val group = grouped[key].orEmpty()
            val refunds = group.fold(0L) { total, ride -> Math.addExact(total, validRefunds.getOrDefault(ride.id, 0L)) }
            val rideCount = group.sumOf { it.rideCount }
            val missingRideCounts = group.count { it.rideCount == 0 }
            val knownRevenue = group.mapNotNull { it.netRevenueCents }
            val knownCost = group.mapNotNull { it.costCents }
            // One conflicting refund anywhere marks revenue as unknown in every group, so every
            // net and profit becomes null.
            val revenueUnknown = group.size - knownRevenue.size + if (conflictingRefunds.isNotEmpty()) 1 else 0
            // Incomplete cost coverage adds one unknown, but only to groups that have rides.
            val costUnknown = group.size - knownCost.size + if (!input.costCoverageComplete && group.isNotEmpty()) 1 else 0
            val distanceUnknown = group.count { it.km == null }
            // Example: revenues of 5000 and 3000 with 1000 refunded give a net of 7000. A cost of
            // 2500 then gives a profit of 4500.
            val net = if (revenueUnknown == 0) Math.subtractExact(knownRevenue.fold(0L) { sum, value -> Math.addExact(sum, value) }, refunds) else null
            val cost = if (costUnknown == 0) knownCost.fold(0L) { sum, value -> Math.addExact(sum, value) } else null
            val profit = if (net != null && cost != null) Math.subtractExact(net, cost) else null
            val kilometers = if (distanceUnknown == 0) group.fold(BigDecimal.ZERO) { sum, ride -> sum + ride.km!! } else null
            val days = group.map { Instant.ofEpochMilli(it.serviceAt).atZone(input.zone).toLocalDate() }.distinct().size
            val activeHours = timeResult.byKey[key]
            val reasons = buildList {
                if (key.zoneId == null) add("location_missing")
                if (rideCount < config.minimumRides) add("few_rides")
                if (missingRideCounts > 0) add("ride_count_unknown")
                if (days < config.minimumDays) add("few_days")
                // minimumHours is converted to milliseconds, and a key with no observed time
                // always fails this check.
                if (activeHours == null || activeHours < config.minimumHours * 3_600_000) add("insufficient_observed_hours")
                if (revenueUnknown > 0) add("revenue_unknown")
                if (costUnknown > 0) add("cost_unknown")
                if (kilometers == null || kilometers.signum() <= 0) add("distance_unknown")
                // Any time limitation disqualifies every summary, not only the affected key.
                if (timeResult.limits.isNotEmpty()) add("time_coverage_partial")
                if (!input.qualificationAllowed) add("financial_coverage_partial")
            }
            // A summary counts as qualified only when reasons is empty.
            ZonesContextSummaryR363(
                key.zoneId,
                key.zoneId?.let { aliveAreas[it]?.label } ?: "Sem zona",
                key.context,
                rideCount,
                days,
                net,
                cost,
                refunds,
                profit,
                kilometers,
                activeHours,
                costUnknown,
                revenueUnknown,
                distanceUnknown,
                reasons.isEmpty(),
                key.zoneId in preferences.favoriteIds,
                key.zoneId in preferences.blockedIds,
                reasons,
                missingRideCounts,
            )
        }.sortedWith(compareByDescending<ZonesContextSummaryR363> { it.rides }.thenBy { it.zoneId.orEmpty() }.thenBy { it.context.key })

        // Unlike the per-group values, the totals sum only the known revenues and costs, and the
        // unknown counts are reported beside them.
        val knownRevenue = rides.mapNotNull { it.netRevenueCents }.fold(0L) { sum, value -> Math.addExact(sum, value) }
        val refunded = rides.fold(0L) { total, ride -> Math.addExact(total, validRefunds.getOrDefault(ride.id, 0L)) }
        val knownCost = rides.mapNotNull { it.costCents }.fold(0L) { sum, value -> Math.addExact(sum, value) }
        // The total distance is null as soon as any ride lacks km.
        val knownDistance = if (rides.all { it.km != null }) rides.fold(BigDecimal.ZERO) { sum, ride -> sum + ride.km!! } else null
        if (rides.any { it.zoneId == null }) limits += "Sem zona mantém corridas e valores sem inventar coordenadas."
        // These two texts are added on every call.
        limits += "Lucro estimado usa somente custos vinculados informados; despesas comuns sem rateio não foram atribuídas a zonas."
        limits += "Quilometragem das corridas e odômetro da jornada são bases separadas; não são somadas entre si."
        val total = ZonesTotalsR363(
            rides.sumOf { it.rideCount },
            Math.subtractExact(knownRevenue, refunded),
            rides.count { it.netRevenueCents == null } + if (conflictingRefunds.isNotEmpty()) 1 else 0,
            knownCost,
            rides.count { it.costCents == null } + if (!input.costCoverageComplete && rides.isNotEmpty()) 1 else 0,
            refunded,
            knownDistance,
            timeResult.total,
            distance(input.distanceSegments, from, queryEnd),
            rides.count { it.rideCount == 0 },
        )
        // The input's own limitations come first, and repeated texts are kept once.
        return Aggregation(summaries, total, duplicateIds, conflictingRecords, (input.limitations + limits).distinct(), rides)
    }

    private data class Key(val zoneId: String?, val context: ZonesContextR363)
    private data class TimeResult(val byKey: Map<Key, Long>, val total: Long?, val limits: List<String>)

    /**
     * Returns active milliseconds per key, a total that is null when there are no rows or any
     * limitation was raised, and the limitation texts. Intervals whose activeMillis differs from
     * their span hold untimed pauses. Such an interval is credited whole only when it is isolated,
     * and is otherwise dropped with a limitation. Other intervals are cut at band starts. Each
     * covered slice is counted once, skipped under a PAUSE, and given a null zone when the
     * covering intervals disagree on zone.
     */
    private fun times(rows: List<ZonesWorkIntervalR363>, from: Long, until: Long, zone: ZoneId, band: Int, zoneIds: Set<String>): TimeResult {
        val limits = mutableListOf<String>()
        val conflicting = rows.groupBy { it.id }.filterValues { it.distinct().size > 1 }.keys
        if (conflicting.isNotEmpty()) limits += "Intervalos divergentes com a mesma identidade: horas parciais."
        /**
         * Keeps intervals that overlap [from, until). A start of zero or below is rejected.
         */
        val valid = rows.filterNot { it.id in conflicting }.filter { it.start > 0L && it.end > it.start && it.end > from && it.start < until }.distinctBy { it.id }
        val nondisjointAttributed = valid.filter { it.kind != ZonesIntervalKindR363.PAUSE && it.end - it.start != it.activeMillis }
        // Intervals with untimed pauses count only when they fit one context and overlap nothing else.
        val isolatedIntervals = nondisjointAttributed.filter { interval ->
            val span = interval.end - interval.start
            // end - 1 is checked because end is exclusive, so an interval ending exactly at a band
            // start still fits one context.
            interval.activeMillis in 0..span &&
                interval.start >= from &&
                interval.end <= until &&
                context(interval.start, zone, band) == context(interval.end - 1L, zone, band) &&
                valid.none { other ->
                    other.id != interval.id && other.start < interval.end && other.end > interval.start
                }
        }
        val unallocatedPauses = nondisjointAttributed.filter { it !in isolatedIntervals }
        if (unallocatedPauses.isNotEmpty()) limits += "Pausas sem horários exatos: não foram distribuídas entre contextos nem duplicadas entre aplicativos."
        /**
         * These include PAUSE intervals, which later mask the slices they cover.
         */
        val exactIntervals = valid.filter { it !in nondisjointAttributed }
        // Exact intervals are cut at context boundaries so overlapping time is counted once.
        val boundaries = mutableSetOf<Long>()
        exactIntervals.forEach {
            boundaries += maxOf(from, it.start)
            boundaries += minOf(until, it.end)
        }
        if (boundaries.isNotEmpty()) {
            // Using max - 1 keeps a boundary at local midnight from adding an extra day.
            var day = Instant.ofEpochMilli(boundaries.min()).atZone(zone).toLocalDate()
            val last = Instant.ofEpochMilli(boundaries.max() - 1L).atZone(zone).toLocalDate()
            while (!day.isAfter(last)) {
                // Hour 24 is mapped to the next day's start because atTime rejects 24. When band
                // does not divide 24, for example band 5 giving 0, 5, 10, 15, 20, the last band
                // runs to midnight, as context does.
                for (hour in 0..24 step band) {
                    val instant = if (hour == 24) day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                        else day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
                    // Only instants strictly inside the window are added, since the clipped ends
                    // are already there.
                    if (instant in (from + 1) until until) boundaries += instant
                }
                day = day.plusDays(1)
            }
        }

        val result = linkedMapOf<Key, Long>()
        var total = 0L
        isolatedIntervals.forEach {
            val zoneId = it.zoneId?.takeIf(zoneIds::contains)
            val key = Key(zoneId, context(it.start, zone, band))
            result[key] = Math.addExact(result[key] ?: 0L, it.activeMillis)
            total = Math.addExact(total, it.activeMillis)
        }
        boundaries.sorted().zipWithNext { start, end ->
            val active = exactIntervals.filter { it.start <= start && it.end >= end }
            if (active.isEmpty()) return@zipWithNext
            if (active.any { it.kind == ZonesIntervalKindR363.PAUSE }) return@zipWithNext
            // Overlapping intervals in different zones, or one without a zone, give a null zone,
            // and the shared time is still counted once.
            val zones = active.map { it.zoneId?.takeIf(zoneIds::contains) }.distinct()
            val key = Key(zones.singleOrNull(), context(start, zone, band))
            result[key] = Math.addExact(result[key] ?: 0L, end - start)
            total = Math.addExact(total, end - start)
        }
        /**
         * The total is withheld when any interval was excluded, so that a partial sum is not
         * reported.
         */
        return TimeResult(result, total.takeIf { rows.isNotEmpty() && limits.isEmpty() }, limits)
    }

    /**
     * Returns null when no rows fall in the window, or when any row is invalid or conflicting,
     * rather than a partial sum.
     */
    private fun distance(rows: List<ZonesDistanceR363>, from: Long, until: Long): BigDecimal? {
        val candidates = rows.filter { it.measuredAt in from until until }
        if (candidates.isEmpty()) return null
        if (candidates.any { it.vehicleId.isBlank() || it.odometerFrom.signum() < 0 || it.odometerUntil < it.odometerFrom }) return null
        if (candidates.groupBy { it.id }.values.any { it.distinct().size > 1 }) return null
        val total = candidates.distinctBy { it.id }.groupBy { it.vehicleId }.values.sumOf { vehicleRows ->
            val ordered = vehicleRows.sortedBy { it.odometerFrom }
            var start = ordered.first().odometerFrom
            var end = ordered.first().odometerUntil
            var subtotal = BigDecimal.ZERO
            ordered.drop(1).forEach {
                if (it.odometerFrom <= end) end = maxOf(end, it.odometerUntil)
                else {
                    subtotal += end - start
                    start = it.odometerFrom
                    end = it.odometerUntil
                }
            }
            // Adds the last open range, which the loop never closes.
            subtotal + end - start
        }
        return total
    }
}
