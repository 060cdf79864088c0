/*
 * Builds a financial report for a date range from offer decisions, pending and completed ride
 * records, private trip entries and wallet adjustments. build keeps the newest decision per id,
 * joins decisions and ride records under shared "offer:" keys through the alias links, and turns
 * each key into one FinancialPeriodDetail; private entries become their own details. Both lists
 * pass through WalletRefundRulesR359.project, and the result is split by status and timestamp into
 * row groups. totals sums each group through BigDecimal and leaves gross, cost or net null when
 * inputs are incomplete.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

object FinancialPeriodRules {

    /**
     * DAY is the anchor alone; WEEK runs Monday to Sunday around the anchor, so an anchor on a
     * Thursday goes back three days; MONTH runs from day 1 to the day before the next month's
     * first day, so a leap-year February ends on the 29th.
     */
    fun period(kind: FinancialPeriodKind, anchor: LocalDate, zone: ZoneId): FinancialPeriodRange =
        when (kind) {
            FinancialPeriodKind.DAY -> FinancialPeriodRange(anchor, anchor, zone)
            FinancialPeriodKind.WEEK -> {
                val start = anchor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                FinancialPeriodRange(start, start.plusDays(6), zone)
            }
            FinancialPeriodKind.MONTH -> {
                val start = anchor.withDayOfMonth(1)
                val end = start.plusMonths(1).minusDays(1)
                FinancialPeriodRange(start, end, zone)
            }
        }

    // Timestamps that are not positive count as missing.
    private fun time(value: Long?): Long? = value?.takeIf { it > 0L }

    /**
     * Zero is rejected here but kept by nonnegative; NaN and infinities are rejected by all three
     * helpers.
     */
    private fun positive(value: Double?): Double? = value?.takeIf { it.isFinite() && it > 0.0 }

    private fun nonnegative(value: Double?): Double? = value?.takeIf { it.isFinite() && it >= 0.0 }

    private fun finite(value: Double?): Double? = value?.takeIf { it.isFinite() }

    // Blank ids and the literal "null" count as missing.
    private fun id(value: String?): String? = value?.takeIf { it.isNotBlank() && it != "null" }

    // Sums through BigDecimal to avoid accumulating floating point error.
    private fun sum(values: List<Double>): Double? =
        values.fold(BigDecimal.ZERO) { acc, value -> acc.add(BigDecimal.valueOf(value)) }
            .toDouble()
            .takeIf { it.isFinite() }

    /**
     * Fares are taken from every row, including rows that do not count as rides, while cost, net,
     * km and minutes come only from counted rows.
     */
    fun totals(rows: List<FinancialPeriodDetail>): FinancialPeriodTotals {
        val counted = rows.filter { it.countAsRide }
        val fareValues = rows.mapNotNull { it.fare }
        val costValues = counted.mapNotNull { it.recordedCost }
        val netValues = counted.mapNotNull { it.recordedNet }
        val kmValues = counted.mapNotNull { it.km }
        val minValues = counted.mapNotNull { it.minutes }
        val gross = sum(fareValues)
        val grossMissing = rows.size - fareValues.size
        // Without this flag, cost, km and minutes are reported as null. It holds for an empty
        // list, for any counted row, or when every row is a refund adjustment.
        val allocationAvailable = rows.isEmpty() || counted.isNotEmpty() || rows.all { it.adjustmentKind == "refund" }
        // All-or-nothing: three counted rows with only two recorded costs give a null cost, not a
        // partial sum.
        val cost = if (allocationAvailable && costValues.size == counted.size) sum(costValues) else null
        val nonFinalReplenishments = rows.filter { !it.countAsRide }
        val countedFinalIds = counted.mapNotNull { it.tripIdentity }.toSet()
        // Each non-counted row must be a refund or share a tripIdentity with a counted row,
        // otherwise net is withheld.
        val allNetRowsStructured = nonFinalReplenishments.all { row ->
            row.adjustmentKind == "refund" || row.tripIdentity != null && row.tripIdentity in countedFinalIds
        }
        // Net is the counted rows' recorded nets plus the fares of the non-counted rows, and only
        // when no fare, cost or net is missing.
        val net = if (grossMissing == 0 && gross != null && cost != null && netValues.size == counted.size && allNetRowsStructured) {
            sum(netValues + nonFinalReplenishments.mapNotNull { it.fare })
        } else {
            null
        }
        // A row disagrees when fare minus cost minus net exceeds half a cent in magnitude: fare
        // 20.00, cost 8.00 and net 12.01 give a delta of -0.01, which counts.
        val conflicts = counted.count { row ->
            val rowFare = row.fare
            val rowCost = row.recordedCost
            val rowNet = row.recordedNet
            if (rowFare == null || rowCost == null || rowNet == null) {
                false
            } else {
                val delta = BigDecimal.valueOf(rowFare)
                    .subtract(BigDecimal.valueOf(rowCost))
                    .subtract(BigDecimal.valueOf(rowNet))
                delta.abs() > BigDecimal("0.005")
            }
        }
        return FinancialPeriodTotals(
            count = counted.size,
            knownGross = gross,
            missingFares = grossMissing,
            recordedCost = cost,
            net = net,
            unconfirmedCosts = counted.size - costValues.size,
            knownKm = if (allocationAvailable) sum(kmValues) else null,
            missingKm = counted.size - kmValues.size,
            knownMinutes = if (allocationAvailable) sum(minValues) else null,
            missingMinutes = counted.size - minValues.size,
            unconfirmedNets = counted.size - netValues.size,
            netSnapshotDisagreements = conflicts,
        )
    }

    /**
     * choiceHistoryPartial is passed through unchanged, while financialRowsPartial only feeds
     * financialHistoryPartial.
     */
    fun build(
        decisions: List<DecisionHistoryEntry>,
        completedRides: List<TripResult>,
        pendingRides: List<AcceptedRide>,
        range: FinancialPeriodRange,
        financialScope: FinancialHistoryScope = FinancialHistoryScope(),
        choiceHistoryPartial: Boolean = false,
        financialRowsPartial: Boolean = false,
        privateEntries: List<PrivateTripEntry> = emptyList(),
        adjustments: List<WalletAdjustmentR359> = emptyList(),
    ): FinancialPeriodReport {
        // Newest entry per id by decidedAt, falling back to eventAt and then 0; among ties maxBy
        // keeps the first entry.
        val latestDecisions = decisions.groupBy { it.id }.values.map { rows ->
            rows.maxBy { time(it.decidedAt) ?: time(it.eventAt) ?: 0L }
        }
        val alias = FinancialIdentityRules.links(latestDecisions.map { it.id to id(it.accountingId) })
        // Several decision ids can share one canonical id, so the newest decision is chosen again
        // per "offer:" key.
        val choiceRows = latestDecisions.groupBy { "offer:${alias.canonical(it.id)}" }
            .mapValues { (_, rows) -> rows.maxBy { time(it.decidedAt) ?: time(it.eventAt) ?: 0L } }
        val financialRows = linkedMapOf<String, MutableList<FinancialInput>>()
        // Rides without a usable offerId get an index-based key, so they never merge with each
        // other or with decisions. The ride's own acceptedAt is preferred over the wrapper's.
        pendingRides.forEachIndexed { i, raw ->
            val offerId = id(raw.ride.offerId); val key = if (offerId == null) "unlinked:pending:$i" else "offer:${alias.canonical(offerId)}"
            financialRows.getOrPut(key) { mutableListOf() }.add(
                FinancialInput(raw.ride, time(raw.ride.acceptedAt) ?: time(raw.acceptedAt), false, i)
            )
        }
        // Completed rides are added after pending ones, so one key's list can hold both kinds;
        // only these are marked completionRecorded.
        completedRides.forEachIndexed { i, ride ->
            val offerId = id(ride.offerId); val key = if (offerId == null) "unlinked:completed:$i" else "offer:${alias.canonical(offerId)}"
            financialRows.getOrPut(key) { mutableListOf() }.add(
                FinancialInput(ride, time(ride.acceptedAt), true, i)
            )
        }

        // distinct keeps first occurrence, so decision keys come first in decision order, then
        // ride-only keys in insertion order.
        val merged = (choiceRows.keys + financialRows.keys).distinct().map { key ->
            val choice = choiceRows[key]
            val financial = financialRows[key].orEmpty()
            // A recorded completion with the latest completedAt wins; otherwise the input with the
            // largest index is used.
            val selectedFinancial = financial.filter { it.completionRecorded }.maxByOrNull { time(it.ride.completedAt) ?: 0L }
                ?: financial.maxByOrNull { it.index }
            val ride = selectedFinancial?.ride
            val completedByDriver = selectedFinancial?.completionRecorded == true
            val accepted = selectedFinancial != null || choice?.choice == "accepted"
            val completedAt = if (completedByDriver) time(ride?.completedAt) else null
            val acceptedAt = when {
                selectedFinancial != null -> time(ride?.acceptedAt) ?: financial.firstNotNullOfOrNull { it.acceptedAt }
                // With no ride record, acceptance time is the offer's eventAt when the driver
                // confirmed it, else the decision time.
                accepted -> time(if (choice?.driverConfirmed == true) choice.eventAt else choice?.decidedAt)
                else -> null
            }
            val effectiveAccepted = acceptedAt.takeIf { accepted }
            // Branch order sets precedence: a recorded completion beats acceptance, and any ride
            // record counts as accepted regardless of the decision.
            val status = when {
                completedByDriver -> FinancialPeriodStatus.COMPLETED
                accepted -> FinancialPeriodStatus.ACCEPTED_PENDING
                choice?.choice == "rejected" -> FinancialPeriodStatus.DECLINED
                choice?.choice == "selected" -> FinancialPeriodStatus.SELECTED
                else -> FinancialPeriodStatus.OBSERVED
            }
            // Once a ride record exists its values are used even when null; the decision's
            // snapshot is read only when there is no ride.
            val fare = nonnegative(if (ride != null) ride.fare else choice?.fare)
            val km = positive(if (ride != null) ride.totalKm else choice?.km)
            val min = positive(if (ride != null) ride.totalMin else choice?.minutes)
            // A ride's costConfigured decides when present; otherwise the snapshot must carry a
            // usable cost per km, estimated cost and finite balance.
            val financialCostAvailable = ride?.costConfigured ?: (
                choice?.hasCostSnapshot == true &&
                    nonnegative(choice.costPerKmUsed) != null &&
                    nonnegative(choice.estimatedCost) != null &&
                    finite(choice.estimatedBalance) != null
            )
            val cost = if (financialCostAvailable) nonnegative(if (ride != null) ride.estimatedCost else choice?.estimatedCost) else null
            // Net is only reported alongside a cost, taking the ride's balance before the
            // decision's.
            val net = if (cost != null) finite(ride?.estimatedBalance ?: choice?.estimatedBalance) else null
            val rawId = id(ride?.offerId) ?: choice?.let { alias.canonical(it.id) }
            FinancialPeriodDetail(
                identity = key,
                offerId = rawId,
                decisionId = choice?.id,
                packageName = choice?.packageName,
                status = status,
                source = if (selectedFinancial != null) FinancialRecordSource.FINANCIAL_RECORD else FinancialRecordSource.OFFER_SNAPSHOT,
                offeredAt = time(choice?.eventAt),
                acceptedAt = effectiveAccepted,
                completedAt = completedAt,
                lastDecisionAt = time(choice?.decidedAt),
                false,
                fare = fare,
                km = km,
                minutes = min,
                perKm = nonnegative(ride?.perKm ?: choice?.perKm),
                perHour = nonnegative(ride?.perHour ?: choice?.perHour),
                perMinute = if (ride != null) nonnegative(ride.perMin) else if (fare != null && min != null) finite(fare / min) else null,
                costPerKmRecorded = if (financialCostAvailable) nonnegative(ride?.costPerKmUsed ?: choice?.costPerKmUsed) else null,
                recordedCost = cost,
                recordedNet = net,
                grade = (ride?.grade ?: choice?.grade).takeUnless { it.isNullOrBlank() },
                manualEntry = if (rawId?.startsWith("manual:") == true) true else null,
                platformConfirmed = choice?.platformConfirmed,
                conflictingChoice = selectedFinancial != null && choice?.choice in setOf("rejected", "selected") ||
                    rawId in alias.ambiguous || choice?.id in alias.ambiguous,
                driverConfirmed = choice?.driverConfirmed,
                previousChoice = choice?.previousChoice,
                correctedAt = time(choice?.correctedAt),
                lifecycleState = choice?.lifecycleState,
                lifecycleAt = time(choice?.lifecycleAt),
            )
        }

        var privateUnknownScope = false
        var duplicatePrivate = 0
        // Per tripId, the last entry's approvedAmount is checked; a trip is invalid when that
        // amount is null or the payment summary is not available.
        val invalidPrivateTrips = privateEntries.filter { it.tripId != null }.groupBy { it.tripId!! }.filterValues { rows ->
            val approvedAmount = rows.last().approvedAmount
            approvedAmount == null || !PrivateTripPaymentRulesR354.summary(privateEntries, rows.first().tripId!!, approvedAmount).available
        }.keys
        // Each extra entry sharing an id counts as a duplicate. Identical copies collapse to one
        // entry, while differing copies make singleOrNull return null, dropping the group.
        val privateRows = privateEntries.groupBy { it.id }.mapNotNull { (key, rows) ->
            duplicatePrivate += (rows.size - 1).coerceAtLeast(0)
            val entry = rows.distinct().singleOrNull()
            // Any rejected entry marks the private history as partial instead of failing the
            // report.
            if (key.isBlank() || entry == null || entry.confirmedAt <= 0L || nonnegative(entry.amount) == null || entry.tripId in invalidPrivateTrips) {
                privateUnknownScope = true
                null
            } else {
                val km = positive(entry.km)
                val min = positive(entry.minutes)
                val cost = nonnegative(entry.cost)
                val extras = nonnegative(entry.extras)
                // Recorded cost is cost plus extras and is null unless both are present.
                val total = if (cost != null && extras != null) nonnegative(cost + extras) else null
                FinancialPeriodDetail(
                    identity = "private:$key",
                    offerId = null,
                    decisionId = null,
                    packageName = "drivemax.private",
                    status = FinancialPeriodStatus.COMPLETED,
                    source = FinancialRecordSource.FINANCIAL_RECORD,
                    offeredAt = entry.confirmedAt,
                    acceptedAt = null,
                    completedAt = entry.confirmedAt,
                    lastDecisionAt = null,
                    false,
                    fare = entry.amount,
                    km = km,
                    minutes = min,
                    perKm = if (km != null) finite(entry.amount / km) else null,
                    perHour = if (min != null) finite(entry.amount * 60 / min) else null,
                    perMinute = if (min != null) finite(entry.amount / min) else null,
                    costPerKmRecorded = null,
                    recordedCost = total,
                    recordedNet = if (total != null) finite(entry.profit) else null,
                    grade = null,
                    manualEntry = true,
                    platformConfirmed = null,
                    receiptPhase = entry.paymentPhase,
                    tripIdentity = entry.tripId ?: entry.id.takeIf { entry.adjustmentApplied },
                    countAsRide = entry.tripId == null || entry.closesTrip == true && entry.tripId in PrivateTripPaymentRulesR354.finalizedTripIds(privateEntries),
                    receivedRideAmount = entry.approvedAmount.takeIf { entry.tripId != null && entry.closesTrip == true },
                    replenishesRefund = entry.replenishesRefund,
                )
            }
        }

        // Decision, ride and private details are projected together so adjustments can match any
        // of them; the projection's partial flag is used below.
        val adjustmentProjection = WalletRefundRulesR359.project(
            rows = merged + privateRows,
            events = adjustments,
        )
        val mergedDetails = adjustmentProjection.rows

        // Offer time, falling back to the last decision time, places rows that have no acceptance
        // or completion.
        fun eventAt(row: FinancialPeriodDetail): Long? = row.offeredAt ?: row.lastDecisionAt

        // Gross and net are withheld while wallet adjustments could not be fully applied.
        fun safeTotals(rows: List<FinancialPeriodDetail>): FinancialPeriodTotals {
            var result = totals(rows)
            if (adjustmentProjection.partial) {
                result = result.copy(knownGross = null, net = null)
            }
            return result
        }

        // Missing timestamps sort last, and identity breaks ties so ordering stays deterministic.
        val byAccepted = compareBy<FinancialPeriodDetail> { it.acceptedAt ?: Long.MAX_VALUE }.thenBy { it.identity }
        val byFinished = compareBy<FinancialPeriodDetail> { it.completedAt ?: Long.MAX_VALUE }.thenBy { it.identity }

        val acceptedRows = mergedDetails.filter { it.accepted && it.acceptedAt in range }.sortedWith(byAccepted)
        val completedRows = mergedDetails.filter { it.completed && it.completedAt in range }.sortedWith(byFinished)
        val declinedRows = mergedDetails.filter { it.status == FinancialPeriodStatus.DECLINED && eventAt(it) in range }.sortedBy { eventAt(it) }
        val unresolvedRows = mergedDetails.filter { it.status in setOf(FinancialPeriodStatus.SELECTED, FinancialPeriodStatus.OBSERVED) && eventAt(it) in range }.sortedBy { eventAt(it) }
        val expiredRows = mergedDetails.filter { it.lifecycleState == "expired" && (it.lifecycleAt ?: eventAt(it)) in range }
        val cancelledRows = mergedDetails.filter { it.lifecycleState == "cancelled" && (it.lifecycleAt ?: eventAt(it)) in range }
        // Pending rows are a subset of the accepted rows already in range.
        val pendingRows = acceptedRows.filter { it.status == FinancialPeriodStatus.ACCEPTED_PENDING && it.lifecycleState != "cancelled" }
        // Accepted, uncancelled rows dated outside the range are listed separately rather than
        // dropped.
        val pendingOutside = mergedDetails.filter { it.status == FinancialPeriodStatus.ACCEPTED_PENDING && it.lifecycleState != "cancelled" && it.acceptedAt != null && it.acceptedAt !in range }.sortedWith(byAccepted)
        // Rows missing the timestamp their state needs cannot be placed in any range.
        val unknownDetails = mergedDetails.filter { (it.accepted && it.acceptedAt == null) || (it.completed && it.completedAt == null) || (!it.accepted && eventAt(it) == null) }
        // One row can fall in several groups; distinctBy keeps the first copy, and sorting by
        // acceptance puts unaccepted rows last, ordered by identity.
        val details = (acceptedRows + completedRows + declinedRows + unresolvedRows + expiredRows + cancelledRows).distinctBy { it.identity }.sortedWith(byAccepted)
        // Adjustments whose timestamps fall in the range mark the history as partial.
        val affectedScopeUseful = financialScope.affectedTimestamps.any { it in range }
        val privateScopePartial = privateUnknownScope || adjustmentProjection.partial || financialRowsPartial ||
            financialScope.unknownDates ||
            affectedScopeUseful ||
            unknownDetails.any { it.accepted }

        // Counts every ride record beyond the first per key, plus duplicate private ids.
        val duplicates = financialRows.values.sumOf { (it.size - 1).coerceAtLeast(0) } + duplicatePrivate
        return FinancialPeriodReport(
            range = range,
            acceptedRows = acceptedRows,
            declinedRows = declinedRows,
            completedRows = completedRows,
            pendingCompletionRows = pendingRows,
            unresolvedRows = unresolvedRows,
            details = details,
            otherDatePendingRows = pendingOutside,
            unknownDateRows = unknownDetails,
            acceptedTotals = safeTotals(acceptedRows),
            completedTotals = safeTotals(completedRows),
            financialHistoryPartial = privateScopePartial,
            choiceHistoryPartial = choiceHistoryPartial,
            duplicateFinancialRows = duplicates,
            unlinkedFinancialRows = financialRows.keys.count { it.startsWith("unlinked:") },
            expiredRows = expiredRows,
            cancelledRows = cancelledRows,
        )
    }

    /**
     * One pending or completed ride record with its acceptance time and its position in the source
     * list.
     */
    private data class FinancialInput(
        val ride: TripResult,
        val acceptedAt: Long?,
        val completionRecorded: Boolean,
        val index: Int,
    )
}
