/*
 * Builds a one-day ride report from completed rides and still-pending accepted rides, plus a
 * variant based on offers that also reads decision history. Both paths first run financialRides to
 * fill in missing acceptance times. They then run canonical to collapse rides that share an offer
 * id, and match epochs against the given date in the given zone. ofDay counts acceptances by
 * acceptance date but lists and totals only rides completed on that date. ofOffersDay maps offer
 * ids through identity links and books credited rides or decision snapshots for accepted
 * decisions; it reuses ofDay for the completed count and the ordinary gross.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object DailyReport {
    /**
     * Averages are gross per km and gross per hour, and fall to 0.0 when the summed distance or
     * time is zero.
     */
    fun ofDay(
        completedRides: List<TripResult>,
        pendingRides: List<AcceptedRide>,
        date: LocalDate,
        zone: ZoneId,
        financialScope: FinancialHistoryScope = FinancialHistoryScope()
    ): DailyReportSummary {
        // Aceites contam pela data de aceitação; viagens concluídas, pela data de conclusão.
        val financialRides = financialRides(completedRides, pendingRides)
        // Zero and negative epochs count as unknown, so such rides never match a date.
        fun knownTime(value: Long?): Long? = value?.takeIf { it > 0L }
        // An unknown time yields false, so undated rides never belong to the selected day.
        fun onDate(epoch: Long?) = knownTime(epoch)?.let {
            Instant.ofEpochMilli(it).atZone(zone).toLocalDate() == date
        } ?: false

        // Rows follow completion order, and ties keep the order canonical returned.
        val rides = canonical(completedRides)
            .filter {
                // Only rides completed on the day with finite values, a non-negative fare and
                // strictly positive km and minutes enter rows and totals; a 0 km ride is dropped
                // even when its fare is valid.
                onDate(it.completedAt) &&
                    it.fare.isFinite() && it.fare >= 0.0 &&
                    it.totalKm.isFinite() && it.totalKm > 0.0 &&
                    it.totalMin.isFinite() && it.totalMin > 0.0
            }
            .sortedBy { it.completedAt }
        // Pending rides come first, so a completed ride with the same offer id replaces the
        // pending one unless the pending entry has a later known completion time.
        val canonicalRides = canonical(financialRides.pending + financialRides.completed)
        val acceptedCount = canonicalRides.count { onDate(it.acceptedAt) }
        // A pending ride whose offer id is already completed is not counted as still pending;
        // pending rides without an id always count.
        val completedIds = financialRides.completed.mapNotNull { it.offerId }.toSet()
        val acceptedPending = canonical(financialRides.pending).count {
            !(it.offerId != null && it.offerId in completedIds) && onDate(it.acceptedAt)
        }
        var gross = 0.0
        // Each row carries the running gross, so fares 20.0 and 15.0 give rows numbered 1 and 2
        // with gross 20.0 and 35.0.
        val rows = rides.mapIndexed { i, ride ->
            gross += ride.fare
            DailyReportRow(i + 1, ride, gross)
        }
        val km = rides.sumOf { it.totalKm }
        val minutes = rides.sumOf { it.totalMin }
        val totals = TripFinancialTotals.of(rides)
        // A null cost from the totals is reported as 0.0.
        val estimatedCost = totals.cost ?: 0.0
        val totalGross = totals.gross
        val totalRides = rides.size
        val avgKm = if (km > 0) totalGross / km else 0.0
        val avgHour = if (minutes > 0) 60.0 * totalGross / minutes else 0.0
        val unconfirmed = totals.unconfirmedCosts
        val affectsSelected = FinancialHistoryScopeRules.affectsDay(financialScope, date, zone)
        val unknownOnSelected = financialScope.unknownDates
        // Counts every canonical ride with no positive acceptance time, whatever its date.
        val unknownAcceptedDates = canonicalRides.count { knownTime(it.acceptedAt) == null }

        return DailyReportSummary(acceptedCount,
            acceptedPending, totalRides, km, minutes,
            totalGross, estimatedCost, avgKm, avgHour, rows, unconfirmed, affectsSelected,
            unknownOnSelected, unknownAcceptanceDates = unknownAcceptedDates)
    }

    /**
     * Km, minutes, gross and averages come from the booked offers, while the completed count and
     * the ordinary gross come from ofDay. The rejected count leaves out rejections whose offer has
     * a financial record.
     */
    internal fun ofOffersDay(
        decisions: List<DecisionHistoryEntry>,
        completedRides: List<TripResult>,
        pendingRides: List<AcceptedRide>,
        date: LocalDate,
        zone: ZoneId,
        financialScope: FinancialHistoryScope = FinancialHistoryScope(),
        partial: Boolean = false
    ): DailyReportSummary {
        fun knownTime(value: Long?): Long? = value?.takeIf { it > 0L }
        /** Sem `decidedAt` conhecido, vale o instante do evento; sem nenhum dos dois, 0. */
        fun decisionTime(entry: DecisionHistoryEntry) = knownTime(entry.decidedAt)
            ?: knownTime(entry.eventAt) ?: 0L
        // Keeps one entry per raw id with the greatest decision time; on equal times maxBy keeps
        // the first entry.
        val latestBySource = decisions.groupBy { it.id }
            .values
            .map { group -> group.maxBy(::decisionTime) }
        /** Liga o id de cada decisão ao seu accountingId, para que ambos contem como a mesma oferta. */
        val identities = FinancialIdentityRules.links(latestBySource.map { it.id to it.accountingId })
        fun linkedId(row: DecisionHistoryEntry) = identities.canonical(row.id)
        fun normalized(ride: TripResult) =
            ride.offerId?.let { id ->
                val canonical = identities.canonical(id)
                // A ride is copied only when its id maps to a different canonical id, so later
                // lookups by offer id match the decision keys.
                if (id == canonical) ride else ride.copy(offerId = canonical)
            } ?: ride
        val normalizedCompleted = completedRides.map(::normalized)
        val normalizedPending = pendingRides.map { it.copy(ride = normalized(it.ride)) }
        val financialRides = financialRides(normalizedCompleted, normalizedPending)
        val allFinancial = canonical(financialRides.pending + financialRides.completed)
        // Ids are unique after canonical, so associateBy loses nothing here.
        val financialById = allFinancial.filter { it.offerId != null }.associateBy { it.offerId!! }
        val credited = allFinancial.filter(::validOffer)
        val creditedById = credited.filter { it.offerId != null }.associateBy { it.offerId!! }
        // Grouping again by linked id merges an id with its accountingId, keeping the latest
        // decision.
        val latestCanonicalDecisions = latestBySource.groupBy(::linkedId)
            .values
            .map { group -> group.maxBy(::decisionTime) }
        // A financial record for the offer decides the time even when its time is unknown, which
        // gives null; without one, a driver-confirmed decision uses eventAt and any other uses
        // decidedAt.
        fun acceptanceAt(row: DecisionHistoryEntry) = linkedId(row).let { rowId ->
            if (financialById.containsKey(rowId)) knownTime(financialById[rowId]?.acceptedAt)
            else knownTime(if (row.driverConfirmed) row.eventAt else row.decidedAt)
        }
        val filteredDecisions = latestCanonicalDecisions.filter { row ->
            val dateEpoch = if (row.choice == "accepted") acceptanceAt(row) else knownTime(row.eventAt) ?: knownTime(row.decidedAt)
            dateEpoch?.let {
                Instant.ofEpochMilli(it).atZone(zone).toLocalDate() == date
            } ?: false
        }
        val accepted = filteredDecisions.filter { it.choice == "accepted" }
        // ofDay runs on the normalized rides so its completed count, scope flags and gross use the
        // same offer ids.
        val ordinary = ofDay(normalizedCompleted, normalizedPending, date, zone, financialScope)

        // Rebuilds a trip from the fare, km and minutes recorded on the decision; if any of them
        // is null, or evaluate returns null, the result is null.
        fun snapshot(row: DecisionHistoryEntry): TripResult? {
            val fare = row.fare ?: return null
            val km = row.km ?: return null
            val minutes = row.minutes ?: return null
            // Cost is applied only when the decision has a cost snapshot and both its cost per km
            // and estimated cost are non-negative; otherwise the criteria get 0.0 and false.
            val cost = when {
                !row.hasCostSnapshot -> Pair(false, 0.0)
                else -> {
                    val costPerKm = row.costPerKmUsed!!
                    if (costPerKm >= 0.0 && row.estimatedCost!! >= 0.0) Pair(true, costPerKm) else Pair(false, 0.0)
                }
            }
            val result = TripCalculator.evaluate(
            TripInput(fare, 0.0, km, 0.0, minutes),
            DriverCriteria(0.0, 0.0, cost.second, cost.first)) ?: return null
            // Any grade outside the four known labels falls back to "SEM AVALIAÇÃO".
            val grade = row.grade.takeIf { it in setOf("BOA", "ATENÇÃO", "RUIM", "SEM AVALIAÇÃO") } ?: "SEM AVALIAÇÃO"
            // With a usable cost snapshot, the stored cost and balance override the ones computed
            // by evaluate.
            return if (cost.first) {
                val estimatedCost = row.estimatedCost!!
                val estimatedBalance = row.estimatedBalance!!
                val rowId = linkedId(row)
                result.copy(
                    estimatedCost = estimatedCost,
                estimatedBalance = estimatedBalance,
                grade = grade,
                acceptedAt = acceptanceAt(row),
                offerId = rowId)
            } else result.copy(grade = grade, acceptedAt = acceptanceAt(row), offerId = linkedId(row))
        }

        // Two trips match only when the acceptance time is known and equal and fare, km and
        // minutes are exactly equal.
        fun sameAcceptance(a: TripResult, b: TripResult) =
            knownTime(a.acceptedAt) != null && a.acceptedAt == b.acceptedAt &&
                a.fare == b.fare && a.totalKm == b.totalKm && a.totalMin == b.totalMin

        // A aceitação é o momento econômico do relatório. Aceites sem crédito nem snapshot não contam;
        // aceites podem ser completados somente por uma aceitação equivalente a um único crédito.
        val bookedOffers = linkedMapOf<String, TripResult>()
        // Each accepted decision of the day books its credited ride, or else its snapshot; a
        // decision with neither books nothing.
        for (row in accepted) {
            val rowId = linkedId(row)
            (creditedById[rowId] ?: snapshot(row))?.let { bookedOffers[rowId] = it }
        }
        // Credited rides accepted on the day, whether or not any decision of the day refers to
        // them.
        val creditedOnDate = credited.filter {
            knownTime(it.acceptedAt)?.let { at -> Instant.ofEpochMilli(at).atZone(zone).toLocalDate() == date } ?: false
        }
        val capturedKeys = accepted.map(::linkedId).toSet()
        creditedOnDate.forEachIndexed { index, compatible ->
            // Um crédito sem id só completa uma decisão aceita quando há um único crédito e uma única
            // decisão equivalentes; caso contrário entra como receita avulsa.
            val linkable = compatible.offerId == null &&
                creditedOnDate.count { it.offerId == null && sameAcceptance(compatible, it) } == 1
            // For example, two unlinked credits with identical acceptance and figures make
            // linkable false, so each is kept as a separate unlinked entry.
            val unique = if (!linkable) null else bookedOffers.entries.singleOrNull { (key, booked) ->
                key in capturedKeys && sameAcceptance(compatible, booked)
            }?.key
            // A unique match replaces the booking under that decision's key. Otherwise putIfAbsent
            // keeps an existing booking for the same offer id, so a credit already booked by its
            // decision is not added twice.
            if (unique != null) bookedOffers[unique] = compatible
            else bookedOffers.putIfAbsent(compatible.offerId ?: "unlinked:$index", compatible)
        }
        val rides = bookedOffers.values.toList()
        val displayTotals = TripFinancialTotals.of(rides)
        val totalKm = rides.sumOf { it.totalKm }
        val totalMinutes = rides.sumOf { it.totalMin }
        var gross = 0.0
        val rows = rides.mapIndexed { i, ride -> gross += ride.fare; DailyReportRow(i + 1, ride, gross) }

        // Booked keys that come from no accepted decision of the day, such as unlinked credits,
        // still add to the accepted count.
        val orphanForSelectedDay = bookedOffers.keys.count { it !in capturedKeys }
        val allAcceptedOfferIds = latestCanonicalDecisions.filter { it.choice == "accepted" }
            .map(::linkedId).toSet()
        // Accepted decisions from every day whose acceptance time cannot be resolved.
        val decisionWithoutAcceptanceDate = latestCanonicalDecisions.count { it.choice == "accepted" && acceptanceAt(it) == null }
        // Datas desconhecidas: aceites sem data de aceitação e receitas sem data fora dos aceites conhecidos.
        val unknownOfferDates = decisionWithoutAcceptanceDate + allFinancial.count {
            knownTime(it.acceptedAt) == null && (it.offerId == null || it.offerId !in allAcceptedOfferIds)
        }
        // Accepted decisions of the day that booked nothing because they had neither a credit nor
        // a complete snapshot.
        val hiddenCredits = accepted.count { !bookedOffers.containsKey(linkedId(it)) }

        return DailyReportSummary(accepted.size + orphanForSelectedDay,
            filteredDecisions.count {
                it.choice == "rejected" && !financialById.containsKey(linkedId(it))
            },
            ordinary.completed, totalKm, totalMinutes, displayTotals.gross,
            displayTotals.cost ?: 0.0,
            if (totalKm > 0.0) displayTotals.gross / totalKm else 0.0,
            if (totalMinutes > 0.0) displayTotals.gross * 60.0 / totalMinutes else 0.0,
            rows, displayTotals.unconfirmedCosts,
            ordinary.historyPartial || partial,
            ordinary.historyUnknownDates, true, hiddenCredits, ordinary.gross,
            unknownAcceptanceDates = unknownOfferDates)
    }

    /**
     * Fare, km and minutes must all be finite and strictly positive, whereas ofDay's filter admits
     * a zero fare.
     */
    private fun validOffer(r: TripResult) = listOf(r.fare, r.totalKm, r.totalMin).all { it.isFinite() && it > 0.0 }

    /** One ride per offer id (or per position when unlinked), keeping the latest known completion. */
    private fun canonical(rides: List<TripResult>): List<TripResult> {
        fun knownTime(value: Long?) = value?.takeIf { it > 0L }
        val rows = LinkedHashMap<String, TripResult>()
        rides.forEachIndexed { index, ride ->
            val key = ride.offerId?.let { "offer:$it" } ?: "unlinked:$index"
            val previous = rows[key]
            // A missing completion time never replaces a known one; an unknown previous time is always replaced.
            val previousTime = knownTime(previous?.completedAt)
            val candidateTime = knownTime(ride.completedAt)
            // Ties go to the later ride in the list; LinkedHashMap keeps the first insertion
            // order, so a replacing ride takes the position of the ride it replaces.
            if (previousTime == null || (candidateTime != null && candidateTime >= previousTime)) rows[key] = ride
        }
        return rows.values.toList()
    }

/**
 * Both lists hold TripResult values whose acceptance times are already filled in where they could
 * be.
 */
private data class FinancialRides(val completed: List<TripResult>, val pending: List<TripResult>)

private fun financialRides(
    completed: List<TripResult>, pending: List<AcceptedRide>
): FinancialRides {
    fun knownTime(value: Long?) = value?.takeIf { it > 0L }
    // A data dentro do TripResult prevalece; a do wrapper só cobre quando ela falta. Concluídas sem
    // data herdam a única data de aceitação conhecida das pendentes da mesma oferta.
    val normalizedPending = pending.map { p ->
        p.ride.copy(acceptedAt = knownTime(p.ride.acceptedAt) ?: knownTime(p.acceptedAt))
    }
    /**
     * Maps each offer id to its single distinct known acceptance time; times 100 and 200 yield
     * null, while 100 twice yields 100.
     */
    val offerAcceptances = normalizedPending.filter { it.offerId != null }
        .groupBy { it.offerId!! }
        .mapValues { (_, rides) -> rides.mapNotNull { knownTime(it.acceptedAt) }.distinct().singleOrNull() }
    return FinancialRides(completed.map { ride ->
        ride.copy(acceptedAt = knownTime(ride.acceptedAt) ?: ride.offerId?.let(offerAcceptances::get))
    }, normalizedPending)
}
}
