/*
 * Validates and totals payments of private trips, doing all money arithmetic in whole cents held
 * in Long. Rows are grouped by trip, and a legacy row with no trip id forms its own trip. summary
 * checks one trip's rows and returns totals, or an unavailable summary when any rule fails.
 * finalizedTripIds, canReviseQuote and plan mostly judge trips through summary, and plan accepts a
 * payment only if the summary stays available after appending it. Rules fail through require, !!
 * or exact arithmetic, and runCatching turns that into a fallback result.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

object PrivateTripPaymentRulesR354 {
    /**
     * Returns exact cents, or null for negative, NaN or infinite values and for values with more
     * than two decimals: 12.34 gives 1234, while 12.345 makes longValueExact throw and yields
     * null.
     */
    fun cents(value: Double): Long? = runCatching {
        require(value.isFinite() && value >= 0)
        BigDecimal.valueOf(value).movePointRight(2).longValueExact()
    }.getOrNull()

    /**
     * Converts cents back at scale 2, e.g. 1234 becomes 12.34.
     */
    private fun money(cents: Long): Double = BigDecimal.valueOf(cents, 2).toDouble()

    /**
     * Accepts only strings that round-trip unchanged through UUID parsing, so uppercase or other
     * non-canonical forms fail.
     */
    private fun uuid(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    /**
     * Optional trip metrics must be absent or finite and non-negative.
     */
    private fun number(value: Double?): Boolean = value == null || (value.isFinite() && value >= 0)

    // Legacy rows have no tripId and use their own id as the trip id.
    private fun trip(entry: PrivateTripEntry): String = entry.tripId ?: entry.id

    /**
     * Keeps the ids of finished trips; a group that mixes legacy and trip-id rows without any
     * adjustment is never kept.
     */
    fun finalizedTripIds(entries: List<PrivateTripEntry>): Set<String> = entries.groupBy(::trip).filter { (_, rows) ->
        when {
            // A lone legacy row counts if its id is a canonical UUID and its refund is valid cents
            // no greater than its amount.
            rows.all { it.tripId == null } -> rows.size == 1 && rows.single().let { r -> uuid(r.id) && cents(r.amount)?.let { gross -> cents(r.refundedAmount)?.let { it <= gross } } == true }
            rows.any { it.adjustmentApplied } -> {
                // The last row's approvedAmount serves as the plan, and a null there rejects the
                // group.
                val close = rows.last()
                // Needs exactly one closing row, with legacy rows counting as closing, and an
                // available summary.
                rows.count { it.closesTrip == true || it.tripId == null } == 1 && close.approvedAmount?.let { summary(rows, trip(close), it).available } == true
            }
            rows.all { it.tripId != null } -> {
                val close = rows.last()
                // Trips without legacy rows must also be reported as settled.
                rows.count { it.closesTrip == true } == 1 && close.approvedAmount?.let { summary(rows, trip(close), it).let { s -> s.available && s.settled } } == true
            }
            else -> false
        }
    }.keys

    /**
     * On any failure, returns available false with null amounts, keeping only whether the trip has
     * rows.
     */
    fun summary(entries: List<PrivateTripEntry>, tripId: String, approvedAmount: Double, requestedAdvance: Double? = null): PrivateTripPaymentSummaryR354 {
        val rows = entries.filter { trip(it) == tripId }
        return runCatching {
            require(uuid(tripId))
            val approved = cents(approvedAmount)!!
            require(approved > 0)
            // Default advance is 30% of the approved amount, rounded up to the cent.
            val suggested = BigDecimal.valueOf(approved).multiply(BigDecimal("0.30")).setScale(0, RoundingMode.CEILING).longValueExact()
            val minimum = 0L
            val requested = requestedAdvance?.let { cents(it)!! } ?: suggested
            // An explicit advance must be valid cents between zero and the approved amount.
            require(requested in minimum..approved)
            // Duplicate row ids make the trip unavailable.
            require(rows.map { it.id }.distinct().size == rows.size)
            val legacy = rows.filter { it.tripId == null }
            when {
                // Legacy rows can share a trip with other rows only when an adjustment is applied.
                legacy.isNotEmpty() && rows.size > 1 && rows.any { it.adjustmentApplied } -> adjustedSummary(rows, tripId, approvedAmount, approved, minimum, requested)
                legacy.isNotEmpty() -> {
                    require(rows.size == 1 && rows.single().tripId == null)
                    val legacySingle = rows.single()
                    val gross = cents(legacySingle.amount)!!
                    val refunded = cents(legacySingle.refundedAmount)!!
                    require(gross <= approved && refunded <= gross)
                    val net = gross - refunded
                    // The legacy payment counts entirely as settlement, net of refunds, and is
                    // settled unless the row is adjusted and its net differs from approved.
                    PrivateTripPaymentSummaryR354(true, approvedAmount, money(minimum), money(requested), 0.0, money(net), money(net), money(approved - net), !legacySingle.adjustmentApplied || net == approved, true)
                }
                rows.any { it.adjustmentApplied } -> adjustedSummary(rows, tripId, approvedAmount, approved, minimum, requested)
                else -> {
                    // Running totals in cents; closed marks that a closing row was seen, so no
                    // later row is allowed.
                    var paid = 0L; var advance = 0L; var settlement = 0L; var closed = false; var previousAt = 0L
                    // Rows must come in non-decreasing confirmedAt order.
                    rows.forEach { row ->
                        require(row.confirmedAt >= previousAt); previousAt = row.confirmedAt
                        require(uuid(row.id) && row.tripId == tripId && row.confirmedAt > 0 && (row.quoteRevision ?: -1) >= 0)
                        val value = cents(row.amount)!!
                        val rowApproved = cents(row.approvedAmount!!)!!
                        require(rowApproved > 0 && row.paymentPhase != null && row.closesTrip != null && !closed)
                        paid = Math.addExact(paid, value)
                        // Cumulative paid may exceed neither the plan stored on the row nor the
                        // current approved amount.
                        require(paid <= rowApproved && paid <= approved)
                        // Advance rows must be positive and cannot close the trip; settlement rows
                        // may be zero only when they close it.
                        if (row.paymentPhase == PrivateTripPaymentPhaseR354.ADVANCE) { require(value > 0 && row.closesTrip == false); advance = Math.addExact(advance, value) }
                        else { require(value > 0 || row.closesTrip == true); settlement = Math.addExact(settlement, value) }
                        if (row.closesTrip == true) {
                            // Closing requires the running total to equal both the row's plan and
                            // the current approved amount.
                            require(row.paymentPhase == PrivateTripPaymentPhaseR354.SETTLEMENT && paid == rowApproved && approved == rowApproved)
                            require(listOf(row.km, row.minutes, row.cost, row.extras).all(::number))
                            // Profit exists only when cost and extras are both set: amount 200,
                            // cost 120 and extras 30 give 50, and the stored profit must match
                            // exactly.
                            val profit = row.cost?.let { cost -> row.extras?.let { extras -> row.amount - cost - extras } }
                            require(profit == null || profit.isFinite()); require(row.profit == profit); closed = true
                        } else require(row.km == null && row.minutes == null && row.cost == null && row.extras == null && row.profit == null)
                    }
                    // Balance is approved minus paid, e.g. 10000 approved with 3000 paid leaves
                    // 7000.
                    PrivateTripPaymentSummaryR354(true, approvedAmount, money(minimum), money(requested), money(advance), money(settlement), money(paid), money(approved - paid), closed, rows.isNotEmpty())
                }
            }
        }.getOrElse { PrivateTripPaymentSummaryR354(false, null, null, null, null, null, null, null, false, rows.isNotEmpty()) }
    }

    /**
     * Sums rows net of refunds and accepts legacy rows whose own id is the trip id; those use the
     * current approved amount as their plan and need metrics like closing rows.
     */
    private fun adjustedSummary(rows: List<PrivateTripEntry>, tripId: String, approvedAmount: Double, approved: Long, minimum: Long, requested: Long): PrivateTripPaymentSummaryR354 {
        var gross = 0L; var advance = 0L; var settlement = 0L; var previousAt = 0L
        rows.forEach { row ->
            require(row.confirmedAt >= previousAt); previousAt = row.confirmedAt
            val legacy = row.tripId == null
            require(uuid(row.id) && (row.tripId == tripId || (legacy && row.id == tripId)) && row.confirmedAt > 0 && (legacy || (row.quoteRevision ?: -1) >= 0))
            val value = cents(row.amount)!!
            val cumulativeRefund = cents(row.refundedAmount)!!
            require(cumulativeRefund <= value)
            val refundedBefore = cumulativeRefund
            val plan = if (legacy) approved else cents(row.approvedAmount!!)!!
            require(plan > 0 && (legacy || (row.paymentPhase != null && row.closesTrip != null)))
            // Net is amount minus refundedAmount, so 5000 paid with 1000 refunded adds 4000.
            gross = Math.addExact(gross, value); val net = value - refundedBefore
            // Legacy rows have no phase, so they take the settlement branch.
            if (row.paymentPhase == PrivateTripPaymentPhaseR354.ADVANCE) { require(value > 0 && row.closesTrip == false); advance = Math.addExact(advance, net) } else { require(value > 0 || row.closesTrip == true || legacy); settlement = Math.addExact(settlement, net) }
            if (row.closesTrip == true || legacy) {
                require(legacy || row.paymentPhase == PrivateTripPaymentPhaseR354.SETTLEMENT)
                require(listOf(row.km, row.minutes, row.cost, row.extras).all(::number))
                val profit = row.cost?.let { cost -> row.extras?.let { extras -> row.amount - cost - extras } }
                require(profit == null || profit.isFinite()); require(row.profit == profit)
            } else require(row.km == null && row.minutes == null && row.cost == null && row.extras == null && row.profit == null)
        }
        // Checks the net total for overflow and caps it at approved before it is reused below.
        Math.addExact(advance, settlement).also { require(it <= approved) }
        // Settled needs exactly one closing or legacy row and a net total equal to approved.
        val settled = rows.count { it.closesTrip == true || it.tripId == null } == 1 && advance + settlement == approved
        return PrivateTripPaymentSummaryR354(true, approvedAmount, money(minimum), money(requested), money(advance), money(settlement), money(advance + settlement), money(approved - advance - settlement), settled, rows.isNotEmpty())
    }

    fun canReviseQuote(entries: List<PrivateTripEntry>, before: PrivateTripQuote, next: PrivateTripQuote): Boolean {
        val old = entries.filter { trip(it) == before.id }
        if (old.isEmpty()) return true
        // Legacy-only trips without adjustment place no limits on revision.
        if (old.all { it.tripId == null } && old.none { it.adjustmentApplied }) return true
        if (!summary(entries, before.id, before.plannedAmount).available) return false
        // Once the trip is settled or closed, the planned amount is frozen, and the revision must
        // still give a valid summary under next's id.
        if (summary(entries, before.id, before.plannedAmount).settled || old.any { it.closesTrip == true || it.tripId == null }) {
            return next.plannedAmount == before.plannedAmount && summary(entries, next.id, next.plannedAmount).available
        }
        return summary(entries, next.id, next.plannedAmount).available
    }

    /**
     * Returns an outcome code, plus the new entry to store when saved; a thrown rule yields
     * "invalid", and the inline runCatching lets the returns below leave plan directly.
     */
    fun plan(entries: List<PrivateTripEntry>, quote: PrivateTripQuote, request: PrivateTripPaymentRequestR354, now: Long): PrivateTripPaymentChangeR354 = runCatching {
        require(PrivateTripAgendaRules.valid(quote) && !quote.deleted && request.tripId == quote.id && uuid(request.requestId) && request.requestId != request.tripId)
        require(request.confirmed && request.at > 0 && request.at <= now && listOf(request.km, request.minutes, request.cost, request.extras).all(::number))
        val value = cents(request.amount)!!
        val current = summary(entries, quote.id, quote.plannedAmount)
        if (!current.available) return PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("data_error"))
        // A resend with the same requestId and identical fields gives already_saved with the
        // current summary; a differing or duplicated match is a conflict.
        entries.filter { it.id == request.requestId }.takeIf { it.isNotEmpty() }?.let { matches ->
            val saved = matches.singleOrNull() ?: return PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("conflict"))
            if (saved.tripId == request.tripId && saved.paymentPhase == request.phase && saved.amount == request.amount && saved.confirmedAt == request.at && saved.km == request.km && saved.minutes == request.minutes && saved.cost == request.cost && saved.extras == request.extras) return PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("already_saved", current))
            return PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("conflict"))
        }
        if (current.settled) return PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("closed"))
        // Adjustments are looked for in all entries, not only this trip's.
        if (entries.any { it.id == quote.id && it.tripId == null } && entries.none { it.adjustmentApplied }) return PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("legacy_received"))
        val trip = entries.filter { trip(it) == quote.id }
        // A trip takes only one advance.
        if (request.phase == PrivateTripPaymentPhaseR354.ADVANCE && trip.any { it.paymentPhase == PrivateTripPaymentPhaseR354.ADVANCE }) return PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("already_received"))
        // A request older than any stored row is rejected, keeping the time order that summary
        // requires.
        require(trip.none { it.confirmedAt > request.at })
        val balance = cents(current.balance!!)!!
        if (value > balance) return PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("overpayment"))
        // E.g. with a balance of 7000, a settlement of 7000 settles, while 6999 leaves 1
        // outstanding.
        val settles = request.phase == PrivateTripPaymentPhaseR354.SETTLEMENT && value == balance
        val closedBefore = trip.any { it.closesTrip == true || it.tripId == null }
        // A trip already closed by a closing or legacy row is not closed a second time.
        val closes = settles && !closedBefore
        // Zero amounts pass only when they settle a zero balance.
        require(value > 0 || settles)
        require(closes || (request.km == null && request.minutes == null && request.cost == null && request.extras == null))
        // The row stores the quote's planned amount and revision, with profit only on a closing
        // row that has cost and extras.
        val entry = PrivateTripEntry(request.requestId, request.at, request.amount, request.km, request.minutes, request.cost, request.extras, if (closes) request.cost?.let { cost -> request.extras?.let { extras -> request.amount - cost - extras } } else null, null, null, false, false, null, quote.id, request.phase, closes, quote.plannedAmount, quote.revision, 0.0, false, null, closedBefore && trip.any { it.refundedAmount > 0 })
        // Summarizing again with the new row keeps stored trips valid.
        val next = summary(entries + entry, quote.id, quote.plannedAmount)
        require(next.available)
        PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("saved", next), entry)
    }.getOrDefault(PrivateTripPaymentChangeR354(PrivateTripPaymentResultR354("invalid")))
}
