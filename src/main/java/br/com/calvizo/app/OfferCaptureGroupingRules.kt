/*
 * Validates offer capture rows, derives hashed keys, pages results and groups consecutive captures
 * of the same offer. Owner and offer content are reduced to 64-character lowercase SHA-256 hex
 * strings. The same `digest` pattern checks those strings again in `valid` and `compatible`.
 * `groups` walks rows in order. Each valid row either joins the last group, when it is compatible
 * with that group's first capture, or starts a new group. Any invalid row ends the current run.
 */
package br.com.calvizo.app

import java.net.URI
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

object OfferCaptureGroupingRules {
    const val GROUP_WINDOW_MS = 2_000L
    const val PAGE_SIZE = 20
    /**
     * Thirty days in milliseconds, which is 2,592,000,000, so the product is kept in Long.
     */
    const val DISPLAY_RETENTION_MS = 30L * 24L * 60L * 60L * 1_000L
    private val digest = Regex("[a-f0-9]{64}")
    private val session = Regex(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
    )

    data class Page(val index: Int, val count: Int, val from: Int, val until: Int) {
        val hasPrevious: Boolean get() = index > 0
        val hasNext: Boolean get() = count > 0 && index < count - 1
    }

    fun page(total: Int, requested: Int): Page {
        require(total >= 0)
        // Ceiling division: total 41 gives count 3, and requested 7 is clamped to index 2, giving
        // from 40 and until 41.
        val count = if (total == 0) 0 else ((total - 1) / PAGE_SIZE) + 1
        // When total is 0, count is 0, so the upper bound floors at 0 and the page is the empty
        // range 0 to 0.
        val index = requested.coerceIn(0, (count - 1).coerceAtLeast(0))
        val from = index * PAGE_SIZE
        // The end is computed in Long so that from plus PAGE_SIZE cannot overflow Int before it is
        // clamped to total.
        return Page(
            index,
            count,
            from,
            (from.toLong() + PAGE_SIZE).coerceAtMost(total.toLong()).toInt()
        )
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, giving the 64
     * characters the `digest` regex expects.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * A null or blank owner yields null rather than a hash of empty text.
     */
    fun ownerScope(owner: String?): String? =
        owner?.takeIf { it.isNotBlank() }?.let(::hash)

    /**
     * Decomposes accents and strips the marks, then collapses every non-alphanumeric run to a
     * single space, so "São João, 12" becomes "sao joao 12".
     */
    private fun normalized(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    /**
     * Keeps address ordering while erasing accents, casing and punctuation that
     * do not change the physical point. Deliberately rejects clipped text.
     */
    private fun route(value: String?): String? {
        val raw = value?.trim() ?: return null
        // Ellipses and a trailing comma or dash are treated as signs of truncated text.
        if (raw.length !in 8..1_000 || raw.any { it == '…' } ||
            raw.contains("...") || raw.endsWith(',') || raw.endsWith('-')
        ) return null
        val normalized = normalized(raw)
        val words = normalized.split(' ').size
        val letters = normalized.count { it.isLetter() }
        if (words < 3 || letters < 4) return null
        // The address needs a digit or at least ten letters to count as locatable.
        val locatable = normalized.any { it.isDigit() } || letters >= 10
        return normalized.takeIf { locatable }
    }

    /**
     * Captures must agree on the complete public offer, not merely on an
     * address. Optional payment labels are canonicalized before they can
     * separate or merge frames.
     */
    fun semanticKey(content: OfferCaptureContent?): String? {
        content ?: return null
        if (!content.fare.isFinite() || !content.pickupKm.isFinite() ||
            !content.pickupMin.isFinite() || !content.rideKm.isFinite() ||
            !content.rideMin.isFinite() || content.fare < 0.0 ||
            content.pickupKm < 0.0 || content.pickupMin < 0.0 ||
            content.rideKm < 0.0 || content.rideMin < 0.0
        ) return null
        // Pickup distance and time may be zero, but fare, ride distance and ride time must be
        // positive.
        if (content.fare <= 0.0 || content.rideKm <= 0.0 || content.rideMin <= 0.0) return null
        val pickup = route(content.pickupAddress) ?: return null
        val destination = route(content.destinationAddress) ?: return null
        if (content.passengerRating?.let {
                !it.isFinite() || it < 0.0 || it > 5.0
            } == true
        ) return null
        if (content.passengerTrips?.let { it < 0 } == true ||
            content.stops?.let { it < 0 } == true
        ) return null
        // Null optional fields join as "null", so an absent rating or payment label gives a
        // different key than a present one.
        val material = listOf(
            content.fare,
            content.pickupKm,
            content.pickupMin,
            content.rideKm,
            content.rideMin,
            pickup,
            destination,
            content.paymentMethod?.let(::normalized),
            content.passengerRating,
            content.passengerTrips,
            content.stops
        ).joinToString("|")
        return hash(material)
    }

    fun localImage(uri: String): Boolean {
        // The path is matched in its raw, undecoded form so escaped separators
        // such as %2F cannot pass as a media id.
        return runCatching {
            // Any URI parse failure is turned into false by runCatching.
            val parsed = URI(uri)
            parsed.scheme == "content" && parsed.rawAuthority == "media" &&
                parsed.rawQuery == null && parsed.rawFragment == null &&
                Regex(
                    "/external(?:_primary)?/images/media/" +
                        "[1-9][0-9]{0,18}"
                ).matches(parsed.rawPath.orEmpty())
        }.getOrDefault(false)
    }

    fun valid(row: OfferCaptureRecord): Boolean = row.token > 0 &&
        digest.matches(row.ownerScope) &&
            row.capturedAt > 0 &&
            row.elapsed >= 0 &&
        localImage(row.uri)

    fun displayed(row: OfferCaptureRecord, now: Long): Boolean = valid(row) &&
        now >= row.capturedAt && now - row.capturedAt < DISPLAY_RETENTION_MS

    /**
     * Both wall-clock and elapsed deltas are measured from the group's first capture, so a group
     * spans at most 2,000 ms in total rather than chaining. The package must also be one of the
     * two listed names.
     */
    private fun compatible(first: OfferCaptureRecord, next: OfferCaptureRecord): Boolean =
        first.ownerScope == next.ownerScope &&
            first.pkg == next.pkg &&
            first.pkg in setOf("com.ubercab.driver", "com.app99.driver") &&
            session.matches(first.session) &&
            first.session == next.session &&
            first.generation >= 0 &&
            first.generation == next.generation &&
            first.window >= 0 &&
            first.window == next.window &&
            first.semanticKey != null &&
            digest.matches(first.semanticKey) &&
            first.semanticKey == next.semanticKey &&
            next.capturedAt >= first.capturedAt &&
            next.capturedAt - first.capturedAt <= GROUP_WINDOW_MS &&
            next.elapsed >= first.elapsed &&
            next.elapsed - first.elapsed <= GROUP_WINDOW_MS

    fun groups(rows: List<OfferCaptureRecord>): List<OfferCaptureGroup> {
        val result = ArrayList<OfferCaptureGroup>()
        // True only while the previous row was valid, so a group can grow only across adjacent
        // valid rows.
        var activeRun = false
        rows.forEach { row ->
            val valid = row?.let(::valid) ?: false
            if (!valid) activeRun = false else {
                val previous = result.lastOrNull()
                if (activeRun && previous != null && compatible(previous.representative, row)) {
                    // The group's representative stays the first capture, and the new row is
                    // appended to a copied list.
                    result[result.lastIndex] = previous.copy(captures = previous.captures + row)
                } else result.add(OfferCaptureGroup(row, listOf(row)))
                activeRun = true
            }
        }
        return result
    }

}
