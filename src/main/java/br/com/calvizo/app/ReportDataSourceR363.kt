/*
 * Assembles a financial report snapshot for one owner from several locally stored sources:
 * platform trip history, offer decisions, private-trip receipts, wallet refunds, quotes, workdays,
 * finance entries and saved report facts. The load method reads every source from
 * SharedPreferences and takes a fingerprint of the raw values before and after reading, so that a
 * concurrent write or a change of account fails the call instead of mixing states. The fromSources
 * method then turns those sources into services, cash events, costs, work intervals and
 * appointments. Any source it cannot reconcile sets the partial flag and adds an explanatory note
 * rather than guessing a value. ReportFinancialCoreR363.build receives the lists and computes the
 * final snapshot.
 */
package br.com.calvizo.app

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.NoSuchAlgorithmException
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless helpers plus two entry points; load handles reading and consistency checks,
 * fromSources holds all conversion and is callable directly with prepared sources.
 */
object ReportDataSourceR363 {
    /**
     * Bounds of the unbounded period used to build the full ledger, so that identities and
     * duplicates are judged across all of history rather than only the requested range.
     */
    private val allRangeStart = LocalDate.of(1970, 1, 1)
    private val allRangeEnd = LocalDate.of(9999, 12, 31)

    /**
     * Any package name outside the three recognised values, including null, collapses to "other",
     * so downstream grouping sees a closed set of providers.
     */
    private fun normalizeProvider(value: String?): String = when (value) {
        "com.ubercab.driver", "drivemax.private", "com.app99.driver" -> value
        else -> "other"
    }

    /**
     * Converts a non-negative finite amount to cents with HALF_UP rounding; null, NaN, infinities
     * and negatives give null. Example: 12.345 becomes 12.35 and then 1235 cents, and because its
     * stripped scale is 3 a rounding note is added; 12.5 gives 1250 with no note.
     */
    private fun money(value: Double?, notes: MutableList<String>): Long? {
        if (value == null || !value.isFinite() || value < 0.0) return null
        val raw = BigDecimal.valueOf(value)
        // longValueExact throws when the cents do not fit in a Long; runCatching turns that into
        // null rather than a wrapped value.
        val cents = runCatching { raw.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact() }.getOrNull()
        // The note is added on every call that rounds, so repeated notes are expected to be
        // de-duplicated or tolerated by the consumer.
        if (raw.stripTrailingZeros().scale() > 2) {
            notes += "Valores monetários legados foram arredondados por registro, em centavos, sem alterar os originais."
        }
        return cents
    }

    /**
     * Keeps the exact decimal of the double via BigDecimal.valueOf; negative or non-finite
     * distances become null rather than zero.
     */
    private fun distance(value: Double?): BigDecimal? = value
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let(BigDecimal::valueOf)

    /**
     * Only whole non-negative values are accepted: 12.0 gives 12, while 12.5 or -1.0 give null.
     */
    private fun minutes(value: Double?): Long? = value
        ?.takeIf { it.isFinite() && it >= 0.0 && it % 1.0 == 0.0 }
        ?.toLong()

    /**
     * Applies refund events to private rows and then requires every trip to be payable in full; a
     * failing trip makes check throw IllegalStateException, which both callers catch to mark the
     * report partial.
     */
    private fun validatedPrivate(
        rows: List<PrivateTripEntry>,
        events: List<WalletAdjustmentR359>
    ): List<PrivateTripEntry> {
        // Each trip's summary is computed against the whole effective list, with its trip id, not
        // only that trip's rows.
        val effective = WalletRefundRulesR359.effectivePrivate(rows, events)
        effective
            .filter { it.tripId != null }
            .groupBy { it.tripId!! }
            .forEach { (tripId, tripRows) ->
                val contracted = tripRows.last().approvedAmount
                check(
                    contracted != null &&
                        PrivateTripPaymentRulesR354.summary(effective, tripId, contracted).available
                )
            }
        return effective
    }

    /**
     * Reads all sources for the owner and delegates to fromSources; throws IllegalStateException
     * when access is not allowed at any checkpoint or when any fingerprinted value changes while
     * reading.
     */
    fun load(
        context: Context,
        owner: String,
        range: FinancialPeriodRange,
        provider: String? = null,
        event: String? = null,
        cutoff: Long = range.endExclusiveMillis - 1,
        now: Long = System.currentTimeMillis(),
        allowed: () -> Boolean = {
            DriverHistoryStore.ownerUnchanged(owner) && !EffectiveAccessRuntime.current().blocked
        }
    ): ReportFinancialSnapshotR363 {
        // Checked before any preference is opened so that a switched account or blocked session
        // never reads data.
        check(allowed()) { "A conta ou sessão mudou. Reabra os relatórios." }
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        val privatePrefs = app.getSharedPreferences("private_trip_ledger", Context.MODE_PRIVATE)
        val quotePrefs = app.getSharedPreferences("private_trip_quotes", Context.MODE_PRIVATE)
        val adjustmentPrefs = app.getSharedPreferences("wallet_adjustments_r359", Context.MODE_PRIVATE)
        val factsPrefs = app.getSharedPreferences("report_facts_r363", Context.MODE_PRIVATE)
        // Every legacy key read below must appear here or in the fingerprint list, otherwise a
        // concurrent change to it would go undetected.
        val legacyKeys = listOf(
            DriverHistoryStore.key("history", owner),
            DriverHistoryStore.key("pending_accepted", owner),
            DriverHistoryStore.key("offer_decisions", owner),
            DriverHistoryStore.key("history", owner) + "_capture_receipt_unconfirmed",
            DriverHistoryStore.key("history", owner) + "_r359_refund_sources",
            DriverHistoryStore.key("history", owner) + "_removed_scope_v1",
            RefinementSettings.key(owner, "workdays"),
            RefinementSettings.key(owner, "finance"),
            RefinementSettings.key(owner, "finance_recovery")
        )
        // Raw stored values of every source read; compared before and after reading to detect concurrent changes.
        fun fingerprints(): List<Any?> {
            // Each fingerprint also rechecks access, so every comparison point fails fast on a
            // session change.
            check(allowed())
            return legacyKeys.map { prefs.all[it] } + listOf(
                privatePrefs.all[owner], privatePrefs.all["${owner}_unconfirmed"],
                quotePrefs.all[owner],
                adjustmentPrefs.all["r359:$owner"], adjustmentPrefs.all["r359:${owner}_unconfirmed"],
                factsPrefs.all[owner], factsPrefs.all["${owner}_unconfirmed"]
            )
        }
        // Taken before any store is read; compared after reading and again after conversion.
        val before = fingerprints()
        val ledger = TripAccountingStore.load(prefs, owner)
        val decisionArray = JSONArray(DriverHistoryStore.read(prefs, "offer_decisions", owner))
        // Decisions that are not JSON objects or that DecisionHistoryStore rejects are dropped;
        // the count mismatch then marks the source partial.
        val decisions = (0 until decisionArray.length()).mapNotNull { index ->
            decisionArray.optJSONObject(index)?.let { DecisionHistoryStore.entry(it) }
        }
        val source = ReportSourcesR363(
            completed = ledger.history,
            pending = ledger.pending,
            decisions = decisions,
            privateEntries = PrivateTripLedger(app, owner, allowed).rawEntries(),
            adjustments = WalletRefundStoreR359(app, owner, allowed).entries(),
            quotes = PrivateTripQuoteStore(app, owner, allowed).all(),
            workdays = WorkdayStore(prefs, owner) { it == owner && allowed() }.read(),
            financeRaw = prefs.getString(RefinementSettings.key(owner, "finance"), null),
            financeRecovery = prefs.getString(RefinementSettings.key(owner, "finance_recovery"), null),
            financialScope = FinancialHistoryScopeStore.load(prefs, owner),
            partial = ledger.partial || decisionArray.length() != decisions.size,
            refundProtectionRaw = prefs.getString(
                DriverHistoryStore.key("history", owner) + "_r359_refund_sources",
                null
            ),
            rawFacts = factsPrefs.getString(owner, null),
            factsOwner = owner,
            factsUnconfirmed = factsPrefs.getBoolean("${owner}_unconfirmed", false),
            financeScope = RefinementSettings.key(owner, "finance")
        )
        // Compares before conversion so that a change during reading is reported before any
        // computation is spent on it.
        check(before == fingerprints() && allowed()) { "As fontes mudaram durante a leitura. Abra novamente o relatório." }
        // The cutoff is clamped to now so that future events are never counted, even if the caller
        // passes a later value.
        val result = fromSources(source, range, provider, event, minOf(cutoff, now), now)
        // Repeated after conversion to reject a result derived from data that changed meanwhile.
        check(before == fingerprints() && allowed())
        return result
    }

    /**
     * Builds the snapshot from prepared sources without touching storage. Every reconciliation
     * failure only widens partial and appends a note, with the order being ledger, private trips,
     * refunds, workdays, appointments, finance entries, then saved facts. Two clocks are used:
     * effectiveCutoff limits cash and refund events, while now decides service context, so a trip
     * closed after the cutoff still appears as a service.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun fromSources(
        source: ReportSourcesR363,
        range: FinancialPeriodRange,
        provider: String? = null,
        event: String? = null,
        cutoff: Long = range.endExclusiveMillis - 1,
        now: Long = System.currentTimeMillis()
    ): ReportFinancialSnapshotR363 {
        val effectiveCutoff = minOf(cutoff, now)
        val notes = mutableListOf<String>()
        var partial = source.partial
        val services = mutableListOf<ReportServiceR363>()
        val cashEvents = mutableListOf<ReportCashEventR363>()
        val costs = mutableListOf<ReportCostR363>()
        val workIntervals = mutableListOf<ReportWorkIntervalR363>()
        val appointments = mutableListOf<ReportAppointmentR363>()
        // Built over the whole history so that duplicates and refunds outside the requested range
        // still count when reconciling rows inside it.
        val fullLedger = FinancialPeriodRules.build(
            decisions = source.decisions, completedRides = source.completed, pendingRides = source.pending,
            range = FinancialPeriodRange(allRangeStart, allRangeEnd, range.zone),
            financialRowsPartial = partial
        )
        // Any affected timestamp inside the requested range, or any unknown date, makes the whole
        // report partial.
        partial = partial || fullLedger.financialHistoryPartial || source.financialScope.unknownDates ||
            source.financialScope.affectedTimestamps.any(range::contains)

        // Keeps one decision per id, picking the latest decidedAt, or eventAt when decidedAt is
        // absent; undated rows count as 0 and lose to dated ones, and on a tie the earlier row in
        // the list is kept.
        val newestDecisions = source.decisions.groupBy { it.id }.values.map { rows ->
            rows.reduce { left, right ->
                val l = left.decidedAt ?: left.eventAt ?: 0L
                val r = right.decidedAt ?: right.eventAt ?: 0L
                if (l >= r) left else right
            }
        }
        val decisionLinks = FinancialIdentityRules.links(newestDecisions.map { it.id to it.accountingId })
        // True when no protection list is stored; false when it cannot be parsed or when any
        // protected offer or unlinked completed identity lacks a wallet adjustment with the same
        // canonical identity.
        val refundEnvelopeValid = source.refundProtectionRaw?.let { raw ->
            runCatching {
                // Offer identities are rewritten to their canonical linked id so that an
                // adjustment recorded against an alias still matches.
                fun canonical(id: String): String =
                    if (id.startsWith("offer:")) "offer:${decisionLinks.canonical(id.removePrefix("offer:"))}" else id
                val array = JSONArray(raw)
                val protected = (0 until array.length()).map { array.getString(it) }
                    .filter { it.startsWith("offer:") || it.startsWith("unlinked:completed:") }
                    .map { canonical(it) }.toSet()
                val active = source.adjustments
                    .map { canonical(it.source.identity) }.toSet()
                protected.all(active::contains)
            }.getOrDefault(false)
        } ?: true
        if (!refundEnvelopeValid) {
            partial = true
            notes += "Há origem protegida de estorno sem evento durável conciliável; os totais permanecem parciais."
        }
        val rawCompletedByOffer = source.completed
            .filter { it.offerId?.isNotBlank() == true && it.offerId != "null" }
            .groupBy { "offer:${decisionLinks.canonical(it.offerId.orEmpty())}" }
        // A group counts as duplicate only when its rows differ; identical copies of one row do
        // not trigger it.
        val duplicateCompletedKeys = rawCompletedByOffer
            .filterValues { rows -> rows.distinct().size > 1 }
            .keys
        if (duplicateCompletedKeys.isNotEmpty()) {
            partial = true
            notes += "Há conclusões diferentes para a mesma identidade; nenhuma delas foi escolhida arbitrariamente como receita."
        }
        // Only genuine financial records without an adjustment kind become services, and
        // conflicting identities are excluded instead of choosing one.
        var completed = fullLedger.completedRows.filter {
            it.source == FinancialRecordSource.FINANCIAL_RECORD &&
                it.adjustmentKind == null && it.identity !in duplicateCompletedKeys
        }
        // Maps the identity a refund points to onto the service row identity; platform rows map to
        // themselves and private receipts map to their trip identity.
        val receiptByTrip = mutableMapOf<String, String>()
        // Used later to check that a platform refund refers to exactly this source, not only to
        // the same identity.
        val platformSourceByIdentity = completed.associate { it.identity to WalletRefundRulesR359.source(it) }
        completed.forEach { row ->
            val amount = money(row.fare, notes)
            val provider = normalizeProvider(row.packageName)
            receiptByTrip[row.identity] = row.identity
            services += ReportServiceR363(
                id = row.identity, provider = provider, serviceAt = row.completedAt, amountCents = amount, grossCents = amount,
                base = ReportMoneyBaseR363.UNKNOWN,
                operatingCostCents = money(row.recordedCost, notes), km = distance(row.km), minutes = minutes(row.minutes),
                confirmed = true, source = "history",
                sourceFingerprint = ReportFactsR363.fingerprint(
                    "history-v1", row.identity, row.offerId, row.decisionId, row.packageName,
                    row.completedAt?.toString(), row.acceptedAt?.toString(), row.fare?.toString(),
                    row.km?.toString(), row.minutes?.toString(), row.recordedCost?.toString(),
                    row.recordedNet?.toString(), row.costPerKmRecorded?.toString()
                )
            )
            // Rows without a completion time still produce a service but no receipt cash event.
            row.completedAt?.let {
                cashEvents += ReportCashEventR363("receipt:${row.identity}", provider, ReportEventKindR363.RECEIPT, it, amount, row.identity, source = "history")
            }
        }
        if (completed.isNotEmpty()) notes += "Os registros de recebimento não comprovam a data real do serviço ou a base bruta/líquida. As datas de caixa foram preservadas; esses dados podem ser conferidos localmente."

        val relevantAdjustments = source.adjustments.filter { it.at <= effectiveCutoff }
        // Cash view: only receipts and adjustments up to the effective cutoff.
        val privateBeforeCutoff = runCatching {
            validatedPrivate(source.privateEntries.filter { it.confirmedAt <= effectiveCutoff }, relevantAdjustments)
        }.getOrElse {
            partial = true; notes += "Recebimentos particulares ou seus vínculos de estorno não puderam ser conciliados."; emptyList()
        }
        // Service view: everything up to now, so the closing row of a trip is found even when it
        // falls after the cutoff.
        val privateServicesAsOfNow = runCatching {
            validatedPrivate(source.privateEntries.filter { it.confirmedAt <= now }, source.adjustments.filter { it.at <= now })
        }.getOrElse {
            partial = true; notes += "O contexto dos serviços particulares não pôde ser conciliado."; emptyList()
        }

        // Every private receipt before the cutoff becomes its own cash event, including partial
        // payments of a trip.
        privateBeforeCutoff.forEach { row ->
            val eventKey = "private:${row.id}"
            val tripId = row.tripId ?: row.id
            val rowIdentity = "private-trip:$tripId"
            receiptByTrip[eventKey] = rowIdentity
            cashEvents += ReportCashEventR363("receipt:$eventKey", "drivemax.private", ReportEventKindR363.RECEIPT, row.confirmedAt, money(row.amount, notes), rowIdentity, source = "private_trip_ledger")
        }
        // A trip becomes a service only once it has a standalone row or a closing row; the latest
        // such row by confirmation time is used and trips still open are skipped.
        privateServicesAsOfNow.groupBy { it.tripId ?: it.id }.forEach { (tripId, entries) ->
            val settlement = entries.filter { it.tripId == null || it.closesTrip == true }.maxByOrNull { it.confirmedAt } ?: return@forEach
            // Standalone rows carry their own amount; closed trips use the approved total for the
            // whole trip.
            val tripAmount = if (settlement.tripId == null) settlement.amount else settlement.approvedAmount
            // Cost is reported only when both cost and extras are known, to avoid presenting a
            // partial sum as the full cost.
            val tripCost = if (settlement.cost == null || settlement.extras == null) null else settlement.cost + settlement.extras
            services += ReportServiceR363(
                id = "private-trip:$tripId", provider = "drivemax.private", serviceAt = settlement.confirmedAt,
                amountCents = money(tripAmount, notes), grossCents = money(tripAmount, notes), base = ReportMoneyBaseR363.UNKNOWN,
                operatingCostCents = money(tripCost, notes),
                km = distance(settlement.km), minutes = minutes(settlement.minutes),
                confirmed = true, source = "private_trip_ledger",
                sourceFingerprint = ReportFactsR363.fingerprint(
                    "private-v1", tripId, *source.privateEntries
                        .filter { row -> entries.any { it.id == row.id } }
                        .sortedBy { it.id }
                        .map {
                            ReportFactsR363.fingerprint(
                                it.id, it.confirmedAt.toString(), it.amount.toString(), it.km?.toString(), it.minutes?.toString(),
                                it.cost?.toString(), it.extras?.toString(), it.profit?.toString(), it.tripId,
                                it.paymentPhase?.name, it.closesTrip?.toString(), it.approvedAmount?.toString(),
                                it.quoteRevision?.toString(), it.replenishesRefund.toString()
                            )
                        }
                        .toTypedArray()
                )
            )
        }
        // Only refunds up to the cutoff are considered; each still becomes a cash event even when
        // its receipt cannot be linked.
        relevantAdjustments.filter { it.kind == WalletAdjustmentKindR359.REFUND }.forEach { adjustment ->
            val linkedRow = receiptByTrip[adjustment.source.identity]
            // A platform refund also fails when its stored source differs from the source derived
            // from the matching completed row.
            if (linkedRow == null || !adjustment.source.identity.startsWith("private:") && platformSourceByIdentity[adjustment.source.identity] != adjustment.source) {
                partial = true; notes += "Estorno sem recebimento original conciliável; não foi criado faturamento substituto."
            }
            // True for a private advance refund when no standalone or closing row of that trip was
            // confirmed at or before the refund time.
            val advanceRefundNeverFinalized = adjustment.source.identity.startsWith("private:") &&
                linkedRow != null &&
                adjustment.source.phase == PrivateTripPaymentPhaseR354.ADVANCE &&
                privateBeforeCutoff.none { row ->
                    "private-trip:${row.tripId ?: row.id}" == linkedRow &&
                        (row.tripId == null || row.closesTrip == true) && row.confirmedAt <= adjustment.at
                }
            if (advanceRefundNeverFinalized) {
                notes += "Devolução de adiantamento sem serviço confirmado até o ajuste: somente caixa, sem reduzir faturamento."
            }
            cashEvents += ReportCashEventR363(
                "refund:${adjustment.id}", normalizeProvider(adjustment.source.packageName),
                ReportEventKindR363.REVENUE_REFUND, adjustment.at, adjustment.amountCents, linkedRow,
                originalId = "receipt:${adjustment.source.identity}", source = "wallet_adjustments_r359",
                affectsRevenue = !advanceRefundNeverFinalized
            )
        }

        // Each recorded operation becomes one interval with id workday day and index; distance
        // cost is derived only when a per-km cost was used.
        source.workdays.forEach { workday ->
            workday.operations.forEachIndexed { index, operation ->
                workIntervals += ReportWorkIntervalR363(
                    "workday:${workday.day}:$index", operation.startedAt, operation.endedAt,
                    operation.duration, distance(operation.distance),
                    operation.costPerKmUsed?.let { money(operation.distance * it, notes) }
                )
            }
            if (workday.hasOpenOperation) {
                // An open operation ends at its pause time or the cutoff, whichever is earlier,
                // and has no distance or cost.
                val intervalEnd = minOf(workday.pausedAt ?: effectiveCutoff, effectiveCutoff)
                workIntervals += ReportWorkIntervalR363("workday:${workday.day}:open", workday.operationStartedAt ?: workday.runningSince,
                    intervalEnd, workday.activeOperationMillis(effectiveCutoff), null, null)
            } else if (workday.operations.isEmpty()) {
                workIntervals += ReportWorkIntervalR363("workday:${workday.day}:legacy", workday.startedAt, workday.endedAt,
                    workday.intervalMillis(now), distance(workday.distance), null)
            }
        }
        if (source.workdays.isNotEmpty()) {
            notes += "Tempo de espera integra a jornada. Pausas agregadas sem posição não são distribuídas por aproximação ao cortar datas ou unir períodos sobrepostos."
        }
        // Trips already closed are excluded from appointments; if the rules fail, no trip is
        // treated as finalized.
        val finalizedTrips = runCatching { PrivateTripPaymentRulesR354.finalizedTripIds(privateServicesAsOfNow) }.getOrDefault(emptySet())
        // Appointments come only from confirmed, undeleted and scheduled quotes.
        source.quotes.filter { it.confirmed && !it.deleted && it.scheduledAt != null && it.id !in finalizedTrips }.forEach { quote ->
            val receipt = privateBeforeCutoff
                .filter { (it.tripId ?: it.id) == quote.id && it.confirmedAt <= effectiveCutoff }
                .map { money(it.amount - it.refundedAmount, notes) }
                .let { amounts -> if (amounts.any { it == null }) null else amounts.filterNotNull().fold(0L, Math::addExact) }
            val planned = money(quote.plannedAmount, notes)
            appointments += ReportAppointmentR363(
                id = quote.id, at = quote.scheduledAt!!, title = quote.title,
                customer = quote.customer,
                expectedInCents = if (planned == null || receipt == null) null else (planned - receipt).coerceAtLeast(0),
                expectedOutCents = quote.costPerKm?.let { perKm ->
                    money(perKm * quote.plannedKm + (quote.costPerHour ?: 0.0) * quote.plannedMinutes / 60, notes)
                }, confirmed = true
            )
        }

        // A document that cannot be read yields an empty object so the remaining entries are
        // simply absent.
        val financeDocument = runCatching { FinanceDocumentR325.document(source.financeRaw) }.getOrElse {
            partial = true; notes += "Os lançamentos financeiros não puderam ser lidos."; JSONObject()
        }
        source.financeRecovery?.let { encoded ->
            val committed = runCatching {
                // The recovery journal counts as committed only when it is valid and its after
                // state equals the stored document; otherwise the pending attempt is reported, not
                // applied.
                val (attempt, valid) = FinanceDocumentR325.journal(encoded, requireNotNull(source.financeScope))
                valid && attempt.after == source.financeRaw
            }.getOrDefault(false)
            if (!committed) {
                partial = true
                notes += "Há uma tentativa financeira não confirmada; ela não gera receita neste relatório."
            }
        }
        val financeEntries = financeDocument.optJSONArray("entries") ?: JSONArray()
        repeat(financeEntries.length()) { itemIndex ->
            val entry = financeEntries.optJSONObject(itemIndex)
            // Non-object entries are skipped and only mark the report partial, with no note.
            if (entry == null) { partial = true; return@repeat }
            // Entries without an id get a positional id, which shifts if earlier entries are
            // removed.
            val entryId = entry.optString("id").ifBlank { "legacy:$itemIndex" }
            val display = FinanceDocumentR325.amount(entry)
            if (display.legacyFraction) notes += "Valores legados financeiros usam os mesmos centavos arredondados exibidos no lançamento."
            val value = display.cents
            // Dates are read as ISO local dates and placed at the start of that day in the report
            // zone.
            val timestamp = runCatching { LocalDate.parse(entry.getString("date")).atStartOfDay(range.zone).toInstant().toEpochMilli() }.getOrNull()
            if (timestamp == null) { partial = true; notes += "Há lançamento sem data válida; não foi atribuída data fictícia."; return@repeat }
            // Blank providers become "shared" for expenses and "other" for any other kind; given
            // providers pass through normalization.
            val provider = entry.optString("provider").ifBlank { null }?.let(::normalizeProvider)
                ?: if (entry.optString("kind") == "expense") "shared" else "other"
            val category = entry.optString("category", "other")
            val note = entry.optString("title").ifBlank { null }
            if (entry.optString("kind") == "expense") {
                // An expense is recorded twice: as a cost with an optional incurred time (zero or
                // negative means absent) and as a cash payment linked to that cost.
                costs += ReportCostR363("finance:$entryId", provider, value, entry.optLong("incurredAt", 0L).takeIf { it > 0 }, timestamp, category, source = "finance")
                cashEvents += ReportCashEventR363("finance-payment:$entryId", provider, ReportEventKindR363.EXPENSE, timestamp, value, null, null, "finance:$entryId", "finance", displayDescription = note)
            } else {
                cashEvents += ReportCashEventR363("finance-payment:$entryId", provider, ReportEventKindR363.UNCLASSIFIED_INCOME, timestamp, value, source = "finance", displayDescription = note)
                notes += "Entrada financeira sem vínculo/tipo específico permanece somente no caixa; não é presumida corrida, aporte ou empréstimo."
            }
        }

        // Saved facts are applied only when present and confirmed; a decode or apply failure falls
        // back to the original services with a note.
        val serviceSnapshot = source.rawFacts?.takeIf { !source.factsUnconfirmed }?.let { encoded ->
            runCatching {
                val facts = ReportFactsR363.decode(encoded, requireNotNull(source.factsOwner))
                val applied = ReportFactsR363.apply(services, facts, now)
                notes += applied.notes; applied.services
            }.getOrElse {
                notes += "A conferência local não pôde ser validada; foi ignorada, preservando os recebimentos originais."
                services.toList()
            }
        } ?: services.toList().also { if (source.factsUnconfirmed) notes += "O salvamento da conferência não foi confirmado; os dados originais permanecem em uso." }

        // Totals are computed from the services after facts are applied, while the returned
        // snapshot carries the service list built before facts.
        val core = ReportFinancialCoreR363.build(
            services = serviceSnapshot, cashEvents = cashEvents, costs = costs,
            workIntervals = workIntervals, appointments = appointments, range = range, cutoff = effectiveCutoff,
            providerFilter = provider, eventFilter = event, notes = notes, partial = partial
        )
        return core.copy(services = services.toList())
    }
}
