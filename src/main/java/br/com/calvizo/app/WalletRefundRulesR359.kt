/*
 * Turns completed financial records into refundable receipt sources, checks lists of wallet
 * adjustment events (refund, void, hide) against per-receipt limits, and applies them to
 * private-trip entries and period rows. source() builds the receipt snapshot, including a SHA-256
 * fingerprint, that each event carries. effectivePrivate and project both run validate first. They
 * then rebuild the source from the current row and apply an event only when its stored source
 * equals the rebuilt one, so a receipt that changed after the event no longer takes it. project
 * drops voided rows, rewrites refunded rows and appends one negative row per refund.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.security.MessageDigest
import java.util.UUID

object WalletRefundRulesR359 {
    /**
     * True only when the text parses and round-trips to exactly the same string, so uppercase hex,
     * which UUID.toString prints in lowercase, is rejected; a parse failure gives false.
     */
    fun uuid(v: String): Boolean = runCatching { UUID.fromString(v).toString() == v }.getOrDefault(false)

    fun cents(v: Double): Long? = PrivateTripPaymentRulesR354.cents(v)

    /**
     * Reads the value as cents with scale 2, e.g. 1234 becomes 12.34.
     */
    fun money(c: Long): Double = BigDecimal.valueOf(c, 2).toDouble()

    /**
     * Produces 64 lowercase hex characters, the form validate requires for a fingerprint.
     */
    fun digest(v: String): String =
        MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    // Only completed, unadjusted financial records with a known receipt prefix can be refunded.
    fun source(row: FinancialPeriodDetail): WalletReceiptSourceR359? = runCatching {
        // Inside runCatching, every failed require or checkNotNull makes the method return null
        // instead of throwing.
        require(row.completed && row.source == FinancialRecordSource.FINANCIAL_RECORD && row.adjustmentKind == null)
        require(row.identity.startsWith("offer:") || row.identity.startsWith("private:") || row.identity.startsWith("unlinked:completed:"))
        // A null fare, or one that cents cannot convert, rejects the row.
        val originalCents = checkNotNull(row.fare?.let { cents(it) })
        val receivedAt = checkNotNull(row.completedAt)
        require(receivedAt > 0L)
        // For private rows, the trip identity, or failing that the id after the prefix, must be a
        // UUID.
        if (row.identity.startsWith("private:")) require(uuid(row.tripIdentity ?: row.identity.removePrefix("private:")))
        // Only private rows fall back to their own id; offer and unlinked rows without a
        // tripIdentity get a null tripId.
        val tripId = row.tripIdentity ?: row.identity.takeIf { it.startsWith("private:") }?.removePrefix("private:")
        // Fields are joined with the unit separator so the fingerprint changes whenever the receipt does.
        val fingerprint = listOf(
            row.identity, row.offerId, row.decisionId, row.packageName, row.completedAt, row.fare, row.km,
            row.minutes, row.recordedCost, row.recordedNet, row.receiptPhase, tripId,
        ).joinToString("\u001f")
        WalletReceiptSourceR359(row.identity, receivedAt, originalCents, row.packageName, tripId, row.receiptPhase, digest(fingerprint))
    }.getOrNull()

    fun validate(events: List<WalletAdjustmentR359>) {
        // At most 4,000 events, and event ids must be unique.
        require(events.size <= 4_000 && events.map { it.id }.distinct().size == events.size)
        for (event in events) {
            require(uuid(event.id) && uuid(event.operationId) && event.source.identity.isNotBlank() && event.source.identity.length <= 300)
            // An event can never be dated before the receipt it adjusts.
            require(event.source.receivedAt > 0L && event.source.originalCents >= 0L && event.at >= event.source.receivedAt && event.amountCents >= 0L)
            require(Regex("[0-9a-f]{64}").matches(event.source.fingerprint))
            require(event.source.tripId.let { it == null || uuid(it) })
            if (event.kind == WalletAdjustmentKindR359.REFUND) require(event.amountCents > 0L)
            // A void must carry exactly the original amount.
            if (event.kind == WalletAdjustmentKindR359.VOID_RECEIPT) require(event.amountCents == event.source.originalCents)
            if (event.kind == WalletAdjustmentKindR359.HIDE) require(event.amountCents == 0L)
        }
        // All events for one receipt identity must share an identical source, so events taken from
        // differing snapshots of a receipt fail validation.
        for (list in events.groupBy { it.source.identity }.values) {
            val source = list.first().source
            require(list.all { it.source == source })
            // addExact throws on overflow instead of wrapping, which makes validation fail.
            val refunded = list.filter { it.kind == WalletAdjustmentKindR359.REFUND }.fold(0L) { sum, it -> Math.addExact(sum, it.amountCents) }
            require(refunded <= source.originalCents)
            val voids = list.count { it.kind == WalletAdjustmentKindR359.VOID_RECEIPT }
            // Refunds may reach but not exceed the original, e.g. 400 + 600 against 1000 passes
            // and one more cent fails; a receipt gets at most one void, and only if it has no
            // refunds.
            require(voids <= 1 && (voids == 0 || refunded == 0L))
            require(list.count { it.kind == WalletAdjustmentKindR359.HIDE } <= 1)
            // A receipt can only be hidden once it has been fully refunded and not voided.
            if (list.any { it.kind == WalletAdjustmentKindR359.HIDE }) require(refunded == source.originalCents && voids == 0)
        }
    }

    /**
     * Sums only the REFUND amounts for one identity; void and hide amounts are never counted.
     */
    fun returned(events: List<WalletAdjustmentR359>, identity: String): Long =
        events.filter { it.source.identity == identity && it.kind == WalletAdjustmentKindR359.REFUND }
            .fold(0L) { sum, it -> Math.addExact(sum, it.amountCents) }

    fun voided(events: List<WalletAdjustmentR359>): Set<String> =
        events.filter { it.kind == WalletAdjustmentKindR359.VOID_RECEIPT }.map { it.source.identity }.toSet()

    fun hidden(events: List<WalletAdjustmentR359>): Set<String> =
        events.filter { it.kind == WalletAdjustmentKindR359.HIDE }.map { it.source.identity }.toSet()

    /**
     * No runCatching here, so invalid events or a mismatched private event throw to the caller.
     */
    fun effectivePrivate(rows: List<PrivateTripEntry>, events: List<WalletAdjustmentR359>): List<PrivateTripEntry> {
        validate(events)
        for (event in events.filter { it.source.identity.startsWith("private:") }) {
            // Each private event must match exactly one distinct entry, and the rebuilt source of
            // that entry must equal the event's stored source.
            val entry = rows.filter { "private:" + it.id == event.source.identity }.distinct().singleOrNull()
            require(entry != null && source(privateDetail(entry)) == event.source)
        }
        val voided = voided(events)
        // Trip ids from refund and void events only; for private sources the tripId falls back to
        // the entry id, which is why the check below tries entry.id when tripId is null.
        val adjusted = events.filter { it.kind != WalletAdjustmentKindR359.HIDE }.mapNotNull { it.source.tripId }.toSet()
        // Voided entries disappear, while hidden entries are kept.
        return rows.filter { "private:" + it.id !in voided }.map { entry ->
            val returned = returned(events, "private:" + entry.id)
            // The refund total must fit within the entry's own amount in cents.
            if (returned > 0L) require(returned <= checkNotNull(cents(entry.amount)))
            entry.copy(refundedAmount = money(returned), adjustmentApplied = adjusted.contains(entry.tripId ?: entry.id))
        }
    }

    fun privateDetail(e: PrivateTripEntry): FinancialPeriodDetail {
        // Cost is set only when both cost and extras are present, and profit is passed on only
        // when cost is set.
        val cost = e.cost?.let { c -> e.extras?.let { c + it } }
        return FinancialPeriodDetail(
            "private:" + e.id, null, null, "drivemax.private", FinancialPeriodStatus.COMPLETED, FinancialRecordSource.FINANCIAL_RECORD,
            e.confirmedAt, null, e.confirmedAt, null, false, e.amount, e.km?.takeIf { it > 0.0 }, e.minutes?.takeIf { it > 0.0 },
            null, null, null, null, cost, if (cost != null) e.profit else null, null, true, null,
            receiptPhase = e.paymentPhase,
            tripIdentity = e.tripId,
            countAsRide = e.tripId == null || e.closesTrip == true,
            receivedRideAmount = e.approvedAmount,
            replenishesRefund = e.replenishesRefund,
        )
    }

    /**
     * Any exception thrown anywhere in the block is caught, and the input rows come back unchanged
     * with partial set.
     */
    fun project(rows: List<FinancialPeriodDetail>, events: List<WalletAdjustmentR359>): Projection = runCatching {
        validate(events)
        val voided = voided(events)
        val visible = rows.filter { it.identity !in voided }
        var partial = false
        // Candidate originals for refund rows: visible, completed financial records grouped by
        // identity.
        val receipts = visible.filter { it.completed && it.source == FinancialRecordSource.FINANCIAL_RECORD }.groupBy { it.identity }
        val projected = visible.map { row ->
            val returned = returned(events, row.identity)
            // Rows with no refunds pass through untouched.
            if (returned == 0L) return@map row
            val source = source(row)
            val first = events.firstOrNull { it.source.identity == row.identity }
            // Example: an original of 5000 cents with 1500 refunded becomes original 50.0,
            // refunded 15.0, net 35.0.
            if (source != null && first?.source == source && returned <= source.originalCents) {
                row.copy(
                    originalReceivedAmount = money(source.originalCents),
                    refundedAmount = money(returned),
                    netReceivedAmount = money(source.originalCents - returned),
                )
            } else {
                // The refund cannot be shown against this row, so the row is kept as it is and the
                // result is marked partial.
                partial = true
                row
            }
        }.toMutableList()
        for (event in events.filter { it.kind == WalletAdjustmentKindR359.REFUND }) {
            // A refund row is added only when exactly one distinct receipt row has that identity.
            val detail = receipts[event.source.identity]?.distinct()?.singleOrNull()
            if (detail != null && source(detail) == event.source) {
                val amount = -money(event.amountCents)
                // The copy becomes a non-ride row with a negative fare and net, and refundOriginal
                // points at the already rewritten original in the projected list.
                projected += detail.copy(
                    identity = "refund:" + event.id,
                    offerId = null,
                    decisionId = null,
                    acceptedAt = event.at,
                    completedAt = event.at,
                    fare = amount,
                    km = null,
                    minutes = null,
                    perKm = null,
                    perHour = null,
                    recordedCost = 0.0,
                    recordedNet = amount,
                    receiptPhase = null,
                    countAsRide = false,
                    receivedRideAmount = null,
                    adjustmentKind = "refund",
                    originalIdentity = event.source.identity,
                    originalReceivedAmount = money(event.source.originalCents),
                    refundedAmount = money(event.amountCents),
                    netReceivedAmount = amount,
                    refundOriginal = projected.firstOrNull { it.identity == event.source.identity && it.adjustmentKind == null },
                    replenishesRefund = false,
                )
            } else {
                // No single matching receipt, or its source differs, so this refund is left out
                // and the result is marked partial.
                partial = true
            }
        }
        Projection(projected, partial)
    }.getOrElse { Projection(rows, true) }

    /**
     * Holds the projected rows and whether any refund could not be applied.
     */
    data class Projection(
        val rows: List<FinancialPeriodDetail>,
        val partial: Boolean,
    )
}
