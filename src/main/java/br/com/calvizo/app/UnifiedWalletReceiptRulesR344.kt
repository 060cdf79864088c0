/*
 * Turns wallet rows marked for receipt into checked targets and then records the received payments
 * against the accounting state. prepare parses the decisions, pending and history JSON arrays in
 * the state and resolves each row to a canonical id through FinancialIdentityRules links. It then
 * checks the row's displayed figures against either a pending accepted ride or an offer rebuilt
 * from its captured decision. save reruns prepare on the requested rows and applies each receipt
 * through TripAccountingRules.save on a running state. Every failure path returns the untouched
 * input state with a code, so a batch is kept whole or not at all.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object UnifiedWalletReceiptRulesR344 {
    /**
     * Holds everything save needs for one row. save compares whole lists of these by data-class
     * equality, so any field that differs between two prepare runs yields stale_offer.
     */
    data class Target(
        val row: UnifiedWalletRowR342,
        val originalTripResult: TripResult,
        val financialId: String,
        val canonicalId: String,
        val sourceDecisionId: String?,
        val sourceHash: String?,
        val expectedPendingHash: String?,
        val offeredAmount: Double?,
        val provider: String
    )

    /**
     * Codes other than "prepared", such as stale_offer, already_received, incomplete or
     * data_error, come with an empty target list.
     */
    data class Preparation(val code: String, val targets: List<Target> = emptyList()) { val ok: Boolean get() = code == "prepared" }
    /**
     * formId must be non-blank, at most 100 characters and unique within the batch. receivedCents
     * goes through FinanceMoneyR325.storedAmount before use.
     */
    data class Request(val target: Target, val receivedCents: Long, val receivedAt: Long, val formId: String)

    /**
     * decodedIndex counts only the pending rows that TripAccountingRules.result could decode, so
     * an undecodable row shifts every later index. unlinked:pending:N identities refer to this
     * index.
     */
    private data class Pending(val raw: JSONObject, val ride: TripResult, val decodedIndex: Int) {
        val id get() = TripAccountingRules.pendingId(raw)
    }

    private fun objects(a: JSONArray) = (0 until a.length()).mapNotNull(a::optJSONObject)
    /**
     * Builds the decision key from package and offer token, e.g. package "com.app99.driver" with
     * token 42 gives "com.app99.driver:42".
     */
    private fun sourceId(row: JSONObject) = row.optString("package") + ":" + row.optLong("offerToken")
    /**
     * Treats both a blank value and the literal text "null" as no offer id.
     */
    private fun offerId(row: JSONObject) = row.optString("offerId").takeUnless { it.isBlank() || it == "null" }
    /**
     * Fingerprints the row's whole JSON text, so any change to any field gives a different hash.
     */
    private fun hash(row: JSONObject) = DecisionHistoryRules.fingerprint(row.toString())

    /**
     * Every displayed figure must equal the pending ride exactly, with doubles compared by ==, and
     * completedAt must still be null. The cost, net and cost-per-km figures must be null when cost
     * is not configured.
     */
    private fun snapshotMatches(shown: FinancialPeriodDetail, r: TripResult) =
        shown.fare == r.fare && shown.km == r.totalKm && shown.minutes == r.totalMin &&
            shown.perKm == r.perKm && shown.perHour == r.perHour && shown.perMinute == r.perMin &&
            shown.acceptedAt == r.acceptedAt && shown.completedAt == null &&
            shown.costPerKmRecorded == (if (r.costConfigured) r.costPerKmUsed else null) &&
            shown.recordedCost == (if (r.costConfigured) r.estimatedCost else null) &&
            shown.recordedNet == (if (r.costConfigured) r.estimatedBalance else null)

    /**
     * Outdated cases return their own codes early from inside the map. Any failed require or JSON
     * parse error falls to the catch and becomes data_error.
     */
    fun prepare(s: TripAccountingRules.State, rows: List<UnifiedWalletRowR342>, now: Long): Preparation {
        return try {
            require(rows.isNotEmpty() && rows.size <= 500 && rows.map { it.identity }.distinct().size == rows.size)
            // Only decisions with a positive token and a non-blank package take part in linking.
            val rawDecisions = objects(JSONArray(s.decisions)).filter { it.optLong("offerToken") > 0L && it.optString("package").isNotBlank() }
            val links = FinancialIdentityRules.links(rawDecisions.map { sourceId(it) to it.optString("accountingId").takeIf(String::isNotBlank)?.takeIf { v -> v != "null" } })
            val rawPending = objects(JSONArray(s.pending))
            val pending = rawPending.mapNotNull { o -> TripAccountingRules.result(o)?.let { o to it } }
                .mapIndexed { i, p -> Pending(p.first, p.second, i) }
            val history = objects(JSONArray(s.history))
            val targets = rows.map { r ->
                val d = r.detail
                require(r.identity == d.identity && !r.sourceConflict && !r.receivedConfirmed && !d.completed)
                require(!r.identity.startsWith("private:") && d.packageName != "drivemax.private")
                // For example, "unlinked:pending:3" gives index 3. A non-numeric suffix gives null
                // and falls to the offer: branch, where its require fails.
                val pendingIndex = r.identity.takeIf { it.startsWith("unlinked:pending:") }?.removePrefix("unlinked:pending:")?.toIntOrNull()
                val id = if (pendingIndex != null) {
                    require(d.offerId == null && d.decisionId == null && r.snapshotDecision == null)
                    // Exactly one decoded pending row at that index with no offer id must exist;
                    // zero or several make the whole batch stale.
                    pending.filter { it.decodedIndex == pendingIndex && offerId(it.raw) == null }.singleOrNull()?.id
                        ?: return Preparation("stale_offer")
                } else {
                    require(r.identity.startsWith("offer:"))
                    r.identity.removePrefix("offer:").also { canonical ->
                        require(canonical.isNotBlank() && canonical !in links.ambiguous && !canonical.startsWith("private:"))
                        require(d.offerId == null || (d.offerId !in links.ambiguous && links.canonical(d.offerId) == canonical))
                    }
                }
                require(id !in links.ambiguous)
                // A history entry whose offer id resolves to the same canonical id stops the whole
                // batch.
                if (history.any { a -> offerId(a)?.let(links::canonical) == id }) return Preparation("already_received")
                val sources = rawDecisions.filter { links.canonical(sourceId(it)) == id }
                require(sources.size <= 1 && sources.all { sourceId(it) !in links.ambiguous })
                val source = sources.singleOrNull()
                val entry = source?.let(DecisionHistoryStore::entry)
                // The live decision entry must still equal the snapshot the row was built from.
                if (source != null && (entry == null || r.snapshotDecision != entry)) return Preparation("stale_offer")
                require(r.snapshotDecision == null || source != null)
                require(d.decisionId == entry?.id && (d.packageName == null || entry == null || d.packageName == entry.packageName))
                val matches = pending.filter { links.canonical(it.id) == id }
                // Counting over rawPending makes an undecodable pending row with the same id fail
                // the batch too.
                require(matches.size <= 1 && rawPending.count { links.canonical(TripAccountingRules.pendingId(it)) == id } == matches.size)
                val existing = matches.singleOrNull()
                val base = if (existing != null) {
                    require(d.source == FinancialRecordSource.FINANCIAL_RECORD && d.status == FinancialPeriodStatus.ACCEPTED_PENDING)
                    require(existing.ride.completedAt == null && existing.ride.acceptedAt != null && snapshotMatches(d, existing.ride))
                    require(d.offerId == offerId(existing.raw) || d.offerId == existing.id)
                    // The pending ride is reused with its offerId replaced by the pending id.
                    existing.ride.copy(offerId = existing.id)
                } else run {
                    require(d.source == FinancialRecordSource.OFFER_SNAPSHOT && entry != null)
                    require(entry.packageName in setOf("com.ubercab.driver", "com.app99.driver"))
                    // Without a pending row, only a captured Uber or 99 offer that
                    // CapturedOfferAccountingRules accepts at now can be registered.
                    require(CapturedOfferAccountingRules.canRegister(entry, now))
                    require(d.fare == entry.fare && d.km == entry.km && d.minutes == entry.minutes)
                    val rebuilt = CapturedOfferAccountingRules.result(entry) ?: return Preparation("incomplete")
                    // The rebuilt result's cost, net and cost per km must match what the row
                    // displayed, or be null when cost is not configured.
                    require(d.recordedCost == rebuilt.estimatedCost.takeIf { rebuilt.costConfigured })
                    require(d.recordedNet == rebuilt.estimatedBalance.takeIf { rebuilt.costConfigured })
                    require(d.costPerKmRecorded == rebuilt.costPerKmUsed.takeIf { rebuilt.costConfigured })
                    rebuilt
                }
                // The financial id comes from the pending id first, then the entry's accountingId,
                // then the entry id.
                val financialId = existing?.id ?: entry?.accountingId ?: entry?.id ?: return Preparation("incomplete")
                require(!financialId.startsWith("private:") && financialId !in links.ambiguous)
                // Rows without a decision entry use the provider "manual".
                require((entry?.packageName ?: "manual") in setOf("com.ubercab.driver", "com.app99.driver", "manual"))
                Target(r, base, financialId, id, entry?.id, source?.let(::hash), existing?.raw?.let(::hash), entry?.fare, entry?.packageName ?: "manual")
            }
            // Across the batch, canonical ids and financial ids must each be unique.
            require(targets.map { it.canonicalId }.distinct().size == targets.size && targets.map { it.financialId }.distinct().size == targets.size)
            Preparation("prepared", targets)
        } catch (e: Exception) {
            Preparation("data_error")
        }
    }

    fun save(s: TripAccountingRules.State, requests: List<Request>, now: Long): TripAccountingRules.Change {
        return try {
            require(requests.isNotEmpty() && requests.size <= 500 && requests.map { it.formId }.distinct().size == requests.size)
            // Preparation runs again on the current state so that targets the caller built from
            // older state are detected.
            val fresh = prepare(s, requests.map { it.target.row }, now)
            if (!fresh.ok) return TripAccountingRules.Change(s, fresh.code)
            if (fresh.targets != requests.map { it.target }) return TripAccountingRules.Change(s, "stale_offer")
            // next carries the state from one request to the next and is returned only if every
            // request succeeds.
            var next = s
            requests.forEach { request ->
                if (request.receivedAt !in 1..now) return TripAccountingRules.Change(s, "invalid_date")
                // For example, with an acceptance at 1_000_000 ms, a receipt at 940_000 differs by
                // 60_000 and is rejected, while 940_001 passes.
                val latestTimeline = listOfNotNull(
                    request.target.row.snapshotDecision?.eventAt,
                    request.target.row.detail.offeredAt,
                    request.target.row.detail.acceptedAt,
                    request.target.originalTripResult.acceptedAt
                ).filter { it > 0L }.maxOrNull()
                // Reject receipts dated more than a minute before the latest known event.
                if (latestTimeline != null && request.receivedAt < latestTimeline && latestTimeline - request.receivedAt > 59_999L) {
                    return TripAccountingRules.Change(s, "invalid_date")
                }
                require(request.formId.isNotBlank() && request.formId.length <= 100)
                val stored = FinanceMoneyR325.storedAmount(request.receivedCents)
                val amount = stored.toDouble()
                // The stored amount must survive conversion to Double exactly, or the batch fails
                // as invalid.
                require(amount.isFinite() && BigDecimal.valueOf(amount).compareTo(stored) == 0)
                val target = request.target
                // The metrics are recomputed with the received amount as fare and the original km
                // and minutes; the other arguments are passed as 0.0.
                val input = target.originalTripResult.let { TripInput(amount, 0.0, it.totalKm, 0.0, it.totalMin) }
                val criteria = target.originalTripResult.let { DriverCriteria(0.0, 0.0, it.costPerKmUsed ?: 0.0, it.costConfigured) }
                val base = TripCalculator.evaluate(input, criteria) ?: return TripAccountingRules.Change(s, "invalid")
                val cost = target.originalTripResult.estimatedCost
                // The original estimated cost is kept. For example, 25.00 received against a cost
                // of 8.40 gives a balance of 16.60; without configured cost the balance is 0.0.
                val balance = if (target.originalTripResult.costConfigured) amount - target.originalTripResult.estimatedCost else 0.0
                val finalResult = base.copy(estimatedCost = cost, estimatedBalance = balance, grade = "SEM AVALIA\u00c7\u00c3O")
                var sourceHash = target.sourceHash
                val decision = target.row.snapshotDecision
                // A non-accepted snapshot decision is first recorded as a rejected entry at its event time.
                if (target.expectedPendingHash == null && decision != null && decision.choice != "accepted") {
                    // The decision's event time must lie within 1..now.
                    val rejectedAt = decision.eventAt?.takeIf { it in 1..now } ?: return TripAccountingRules.Change(s, "invalid_date")
                    val rejected = TripAccountingRules.save(next, TripAccountingRules.Entry(request.formId, target.originalTripResult, false, rejectedAt, target.provider, target.sourceDecisionId, target.sourceHash), now)
                    // Success needs code "saved" with exactly one entry added. An ok result with
                    // any other outcome maps to stale_offer, and a failing result passes its own
                    // code through.
                    if (rejected.code != "saved" || rejected.added != 1) return TripAccountingRules.Change(s, rejected.code.takeUnless { rejected.ok } ?: "stale_offer")
                    next = rejected.state
                    // The hash is taken again from the decisions just updated, so the receipt save
                    // below carries the post-rejection hash.
                    sourceHash = objects(JSONArray(next.decisions)).singleOrNull { sourceId(it) == target.sourceDecisionId }?.let(::hash)
                        ?: return TripAccountingRules.Change(s, "stale_offer")
                }
                // Without a decision id, the financial id serves as the source decision.
                val sourceDecision = target.sourceDecisionId ?: target.financialId
                val saved = TripAccountingRules.save(next, TripAccountingRules.Entry(request.formId, finalResult, true, request.receivedAt, target.provider, sourceDecision, sourceHash), now)
                if (saved.code != "saved" || saved.added != 1) return TripAccountingRules.Change(s, saved.code.takeUnless { saved.ok } ?: "stale_offer")
                next = saved.state
            }
            TripAccountingRules.Change(next, "saved", requests.size)
        } catch (e: Exception) {
            // Any exception, including a failed require, returns the original state with code
            // invalid.
            TripAccountingRules.Change(s, "invalid")
        }
    }
}
