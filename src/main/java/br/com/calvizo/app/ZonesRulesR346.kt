/*
 * Folds ride offers from two driver apps into hourly buckets keyed by a 1 km Web Mercator grid
 * cell and provider, then summarises them per cell. add() checks the current State, the offer and
 * a recent location fix, prunes expired entries, rejects repeated occurrence keys, and returns a
 * new immutable State inside a Change whose code says what happened. Each accepted offer updates
 * one Bucket and appends one Seen entry. valid() and correlated() enforce the invariants that tie
 * the two lists together. zones() and recentCount() only read a State.
 */
package br.com.calvizo.app

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

object ZonesRulesR346 {
    data class Cell(val x: Int, val y: Int)
    /**
     * hour is an epoch millisecond aligned to a UTC hour start, fare and km are running sums over
     * count offers, and latest is the now of the last add.
     */
    data class Bucket(val cell: Cell, val hour: Long, val provider: String, val count: Int, val fare: Double, val km: Double, val latest: Long)
    /**
     * Entries with neither cell nor provider are treated as legacy; correlated() lets them account
     * for bucket counts that no located entry explains.
     */
    data class Seen(val key: String, val at: Long, val cell: Cell? = null, val provider: String? = null)
    data class State(val buckets: List<Bucket> = emptyList(), val seen: List<Seen> = emptyList())
    data class Fix(val cell: Cell, val elapsed: Long, val accuracy: Float)
    /**
     * Codes produced by add(): added, unavailable, invalid_offer, stale_offer,
     * location_unavailable, clock_changed, duplicate and capacity.
     */
    data class Change(val state: State, val code: String) { val added get() = code == "added" }
    data class Zone(val cell: Cell, val count: Int, val offeredPerKm: Double, val latest: Long, val uberCount: Int = 0, val ninetyNineCount: Int = 0, val label: String = "")

    private const val SIZE = 1000.0
    const val RETENTION_MS = 86_400_000L
    const val EXTENDED_RETENTION_MS = 30L * 86_400_000L
    const val OFFER_MAX_AGE_MS = 4_000L
    const val FIX_MAX_AGE_MS = 60_000L
    const val MAX_ACCURACY_METERS = 100f
    const val MAX_SEEN = 16_384
    const val MAX_BUCKETS = 4_096
    const val LEGACY_MAX_SEEN = 4_096
    const val LEGACY_MAX_BUCKETS = 512

    // Earth radius in meters used by the Web Mercator projection.
    private const val R = 6_378_137.0

    /**
     * Yields 64 lowercase hex characters, the exact form that valid() and add() require of keys;
     * unknown providers and non-positive tokens give null.
     */
    fun occurrenceKey(provider: String, token: Long): String? {
        if (!provider(provider) || token <= 0) return null
        val value = "zones-occurrence:$provider:$token".toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
    }

    fun provider(value: String) = value == "com.ubercab.driver" || value == "com.app99.driver"

    fun cell(lat: Double, lng: Double): Cell? {
        if (!lat.isFinite() || !lng.isFinite() || lat !in -85.0..85.0 || lng !in -180.0..180.0) return null
        // Projected meters divided into 1000 m cells; floor makes cells west of the meridian
        // negative, so lng -0.001 gives x = -1 while lng 0 gives x = 0.
        val x = floor(Math.toRadians(lng) * R / SIZE).toInt()
        // Mercator northing; lat 0 gives ln(tan(π/4)) = 0, so y = 0, and the ±85 limit keeps tan
        // finite.
        val y = floor(ln(tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * R / SIZE).toInt()
        return Cell(x, y)
    }

    /**
     * Inverse projection of the cell midpoint, returned as latitude to longitude.
     */
    fun center(c: Cell): Pair<Double, Double> =
        Math.toDegrees(2 * atan(exp((c.y + .5) * SIZE / R)) - Math.PI / 2) to Math.toDegrees((c.x + .5) * SIZE / R)

    /**
     * Bounds match what cell() can produce: lng ±180 maps to ±π·R/1000 ≈ ±20037.5, and lat ±85
     * maps to about ±19971.8.
     */
    fun validCell(c: Cell) = c.x in -20_038..20_037 && c.y in -19_972..19_971

    /**
     * Rejects any State that breaks the invariants: size caps, unique hex keys, whole-hour buckets
     * whose latest falls inside their hour, one bucket per cell, hour and provider, finite sums,
     * and bucket counts covered by seen entries.
     */
    fun valid(s: State): Boolean {
        val uniqueBuckets = s.buckets.map { Triple(it.cell, it.hour, it.provider) }.toSet()
        return s.seen.size <= MAX_SEEN && s.buckets.size <= MAX_BUCKETS &&
            s.seen.all { it.key.matches(Regex("[0-9a-f]{64}")) && it.at > 0 && (it.cell == null && it.provider == null || it.cell != null && validCell(it.cell) && it.provider != null && provider(it.provider)) } &&
            s.seen.map { it.key }.distinct().size == s.seen.size &&
            s.buckets.all { validCell(it.cell) && provider(it.provider) && it.hour >= 0 && it.hour % 3_600_000L == 0L && it.count in 1..MAX_SEEN && it.fare.isFinite() && it.fare > 0 && it.km.isFinite() && it.km > 0 && (it.fare / it.km).isFinite() && it.latest >= it.hour && it.latest - it.hour < 3_600_000L } &&
            uniqueBuckets.size == s.buckets.size &&
            s.buckets.sumOf { it.count } <= s.seen.size &&
            s.buckets.sumOf { it.fare }.isFinite() &&
            s.buckets.sumOf { it.km }.isFinite() &&
            s.buckets.groupBy { it.cell }.all { (_, rows) -> (rows.sumOf { it.fare } / rows.sumOf { it.km }).isFinite() } &&
            correlated(s)
    }

    /**
     * Located seen entries are grouped by the bucket they would fall in. No bucket may have more
     * matches than its count or a match later than its latest, and the shortfall must be covered
     * by legacy entries; a bucket of 3 with 1 match needs 2 legacy entries.
     */
    private fun correlated(s: State): Boolean {
        val seenByBucket = s.seen.filter { it.cell != null && it.provider != null }
            .groupBy { Triple(it.cell!!, it.at - it.at % 3_600_000L, it.provider!!) }
        val legacySeen = s.seen.count { it.cell == null && it.provider == null }
        var missing = 0
        for (bucket in s.buckets) {
            val matches = seenByBucket[Triple(bucket.cell, bucket.hour, bucket.provider)].orEmpty()
            if (matches.size > bucket.count || matches.any { it.at > bucket.latest }) return false
            missing += bucket.count - matches.size
        }
        return missing <= legacySeen
    }

    /**
     * Buckets age from their hour start, so with 24 h retention a bucket for 10:00 is dropped at
     * 10:00 the next day even if its latest offer came at 10:59.
     */
    fun retained(s: State, now: Long, retentionMs: Long = RETENTION_MS) = State(
        s.buckets.filter { it.hour <= now && now - it.hour < retentionMs },
        s.seen.filter { it.at <= now && now - it.at < retentionMs }
    )

    fun add(
        s: State,
        key: String,
        provider: String,
        fare: Double,
        km: Double,
        observed: Long,
        now: Long,
        elapsed: Long,
        fix: Fix?,
        retentionMs: Long = RETENTION_MS,
    ): Change {
        if (!valid(s) || now <= 0 || elapsed < 0) return Change(s, "unavailable")
        if (retentionMs != RETENTION_MS && retentionMs != EXTENDED_RETENTION_MS) return Change(s, "unavailable")
        if (!key.matches(Regex("[0-9a-f]{64}")) || !provider(provider) || !fare.isFinite()) return Change(s, "invalid_offer")
        if (fare <= 0 || !km.isFinite() || km <= 0) return Change(s, "invalid_offer")
        if (!(fare / km).isFinite()) return Change(s, "invalid_offer")
        // observed, elapsed and fix.elapsed share one elapsed clock, separate from the wall-clock
        // now; with elapsed 10_000 and observed 5_000 the gap is 5_000 > 4_000, so the offer is
        // stale.
        if (observed < 0 || observed > elapsed || elapsed - observed > OFFER_MAX_AGE_MS) return Change(s, "stale_offer")
        if (fix == null || !validCell(fix.cell)) return Change(s, "location_unavailable")
        if (!fix.accuracy.isFinite() || fix.accuracy < 0f || fix.accuracy > MAX_ACCURACY_METERS || fix.elapsed < 0 || fix.elapsed > observed || observed - fix.elapsed > FIX_MAX_AGE_MS) {
            return Change(s, "location_unavailable")
        }
        // A seen time after now means the wall clock went backwards; this check runs before
        // retained() would quietly drop those entries.
        if (s.seen.any { it.at > now }) return Change(s, "clock_changed")
        val current = retained(s, now, retentionMs)
        if (current.seen.any { it.key == key }) return Change(current, "duplicate")
        // UTC hour start, e.g. now 7_250_000 gives 7_200_000.
        val hour = now - now % 3_600_000L
        val old = current.buckets.singleOrNull { it.cell == fix.cell && it.hour == hour && it.provider == provider }
        // Default retention keeps the smaller legacy caps; extended retention allows the full caps
        // that valid() checks.
        val maxSeen = if (retentionMs == RETENTION_MS) LEGACY_MAX_SEEN else MAX_SEEN
        val maxBuckets = if (retentionMs == RETENTION_MS) LEGACY_MAX_BUCKETS else MAX_BUCKETS
        // A new bucket counts against the bucket cap only when no bucket for this cell, hour and
        // provider exists yet.
        if (current.seen.size >= maxSeen || old == null && current.buckets.size >= maxBuckets) return Change(current, "capacity")
        val next = Bucket(fix.cell, hour, provider, (old?.count ?: 0) + 1, (old?.fare ?: 0.0) + fare, (old?.km ?: 0.0) + km, now)
        if (!next.fare.isFinite() || !next.km.isFinite() || !(next.fare / next.km).isFinite()) return Change(s, "invalid_offer")
        // Identity comparison removes exactly the bucket being replaced.
        val state = State(current.buckets.filter { it !== old } + next, current.seen + Seen(key, now, fix.cell, provider))
        // On failure the caller's original State comes back, not the pruned one.
        return if (valid(state)) Change(state, "added") else Change(s, "invalid_offer")
    }

    fun periodStart(now: Long, days: Int, zone: ZoneId = ZoneId.systemDefault()): Long {
        require(days in setOf(1, 7, 30))
        // days = 1 gives midnight today in zone; days = 7 gives midnight six days earlier.
        return Instant.ofEpochMilli(now).atZone(zone).toLocalDate().minusDays((days - 1).toLong())
            .atStartOfDay(zone).toInstant().toEpochMilli()
    }

    fun zones(
        s: State,
        now: Long,
        from: Long = Long.MIN_VALUE,
        provider: String? = null,
        retentionMs: Long = RETENTION_MS,
    ): List<Zone> {
        if (provider != null && !provider(provider)) return emptyList()
        val allRows = retained(s, now, retentionMs).buckets
        // Labels number cells by their earliest retained hour over all providers, then x and y, so
        // a cell's label stays the same whatever provider or from filter is applied.
        val stableIds = allRows.groupBy { it.cell }
            .entries
            .sortedWith(compareBy<Map.Entry<Cell, List<Bucket>>> { it.value.minOf { row -> row.hour } }.thenBy { it.key.x }.thenBy { it.key.y })
            .mapIndexed { index, row -> row.key to index + 1 }
            .toMap()
        // from is compared with the bucket's hour start, so a bucket that began before from is
        // left out even if its latest is later.
        val rows = allRows.filter { it.hour >= from && (provider == null || it.provider == provider) }
        // offeredPerKm divides total fare by total km, weighting each offer by its distance. Zones
        // are ordered by count descending.
        return rows.groupBy { it.cell }.map { (c, b) ->
            Zone(c, b.sumOf { it.count }, b.sumOf { it.fare } / b.sumOf { it.km }, b.maxOf { it.latest }, b.filter { it.provider == "com.ubercab.driver" }.sumOf { it.count }, b.filter { it.provider == "com.app99.driver" }.sumOf { it.count }, "Zona ${stableIds[c]}")
        }.sortedWith(compareByDescending<Zone> { it.count }.thenBy { it.cell.x }.thenBy { it.cell.y })
    }

    /**
     * Counts located offers in the cell within the last hour that still have a matching bucket; an
     * invalid State gives 0.
     */
    fun recentCount(s: State, now: Long, cell: Cell): Int {
        if (!valid(s)) return 0
        val buckets = s.buckets.map { Triple(it.cell, it.hour, it.provider) }.toSet()
        return s.seen.count { it.cell == cell && it.at <= now && now - it.at < 3_600_000L && it.provider != null && provider(it.provider) && Triple(it.cell, it.at - it.at % 3_600_000L, it.provider) in buckets }
    }

    // Scales value against the largest finite positive entry; no such entry yields zero.
    fun intensity(value: Double, all: List<Double>): Float {
        val max = all.filter { it.isFinite() && it > 0 }.maxOrNull() ?: return 0f
        // value 5 with a largest entry of 10 gives 0.5; negative values clamp to 0.
        return (value / max).coerceIn(0.0, 1.0).toFloat()
    }
}
