/*
 * Records driver capture receipts as completed trips, or undoes them, in an accounting state whose
 * history, pending, decisions and accounted parts are JSON text. change parses that state and
 * checks each request, building one Ready record per request. It then rebuilds history and
 * pending, edits decisions and the accounted map, and returns either a new State or the unchanged
 * one with a status. Capture cards kept under cardKey bind a capture id to the financial id it
 * first linked to, so later requests for that capture reuse it. completedIds reads the same state
 * and lists the source ids and card keys whose trip has exactly one completed history row.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

object CaptureReceiptAccountingRules {
    data class Request(
        val sourceId: String,
        val sourceHash: String,
        val receivedCents: Long,
        val capturedAt: Long,
        val captureId: String
    )

    /**
     * Capture ids must be exactly 64 lowercase hex characters.
     */
    private val digest = Regex("[a-f0-9]{64}")
    /**
     * These fields are saved into capturePreviousDecision before a capture overwrites a decision,
     * and are put back when the capture is removed.
     */
    private val decisionFields = listOf(
        "choice", "decidedAt", "evidence", "driverConfirmed",
        "platformConfirmed", "driverCompletionConfirmed"
    )
    /**
     * Key in the accounted map under which a capture card stores its link.
     */
    fun cardKey(captureId: String) = "capture-card:$captureId"

    /**
     * Entries that are not JSON objects are skipped.
     */
    private fun JSONArray.rows() = (0 until length()).mapNotNull(::optJSONObject)
    /**
     * Joins the package and the offer token, so package p with token 42 gives "p:42". A missing
     * token reads as 0.
     */
    private fun JSONObject.sourceId() = "${optString("package")}:${optLong("offerToken")}"

    private fun JSONArray.links() = FinancialIdentityRules.links(rows().map {
        // A blank accountingId, or the literal text "null", counts as having no accounting id.
        it.sourceId() to it.optString("accountingId").takeIf(String::isNotBlank)?.takeIf { value -> value != "null" }
    })

    private fun JSONObject.previousDecision() = JSONObject().apply {
        decisionFields.forEach {
            // Missing fields are stored as JSONObject.NULL, so a restore removes them instead of
            // keeping the values the capture wrote.
            put(it, if (this@previousDecision.has(it)) this@previousDecision.get(it) else JSONObject.NULL)
        }
    }

    fun completedIds(s: TripAccountingRules.State): Set<String> {
        val decisions = JSONArray(s.decisions)
        val links = decisions.links()
        val history = JSONArray(s.history).rows()
        fun completed(id: String) =
            history.count { links.canonical(it.optString("offerId")) == links.canonical(id) && it.optLong("completedAt") > 0L } == 1
        return buildSet {
            decisions.rows().filter { it.sourceId() !in links.ambiguous }
                .filter { completed(it.sourceId()) }
                .forEach { add(it.sourceId()) }
            val accounted = JSONObject(s.accounted)
            accounted.keys().forEach { key ->
                val value = accounted.optJSONObject(key)
                // Only cards that carry the link flag count, and they are judged by their stored
                // financialId. The card key itself goes into the result.
                if (key.startsWith("capture-card:") && value?.optBoolean("captureReceiptLink") == true) {
                    val financial = value.optString("financialId")
                    if (completed(financial)) add(key)
                }
            }
        }
    }

    /**
     * Any exception, including a failed require or bad JSON, yields data_error with the state
     * unchanged. A return inside the map below leaves change itself with that status.
     */
    fun change(
        s: TripAccountingRules.State,
        requests: List<Request>,
        remove: Boolean,
        now: Long
    ): TripAccountingRules.Change { return try {
        // One validated request together with its matching history and pending rows.
        data class Ready(
            val request: Request,
            val id: String,
            val source: JSONObject,
            val linkSource: String,
            val matches: List<JSONObject>,
            val pending: List<JSONObject>,
            val result: TripResult,
            val priorLink: JSONObject?
        )

        // A batch holds 1 to 500 requests, with distinct source ids and distinct capture ids.
        require(requests.isNotEmpty() && requests.size <= 500 && requests.map(Request::sourceId).distinct().size == requests.size)
        require(requests.map(Request::captureId).distinct().size == requests.size && requests.all { it.captureId.matches(digest) })
        val history = JSONArray(s.history)
        val pending = JSONArray(s.pending)
        val decisions = JSONArray(s.decisions)
        val accounted = JSONObject(s.accounted)
        val links = decisions.links()
        val ready = requests.map { request ->
            require(request.capturedAt > 0L && request.capturedAt <= now + 60_000 && request.sourceId !in links.ambiguous)
            val source = decisions.rows().singleOrNull { it.sourceId() == request.sourceId }
                ?: return TripAccountingRules.Change(s, "stale_offer")
            // The request carries a fingerprint of the decision it was built from. Any later edit
            // to that decision gives stale_offer.
            if (DecisionHistoryRules.fingerprint(source.toString()) != request.sourceHash) {
                return TripAccountingRules.Change(s, "stale_offer")
            }
            require(source.optString("package") in setOf("com.ubercab.driver", "com.app99.driver"))
            val cardLink = accounted.optJSONObject(cardKey(request.captureId))?.takeIf { it.optBoolean("captureReceiptLink") }
            // An existing card's stored sourceId and financialId take precedence over the request,
            // so a capture stays bound to the trip it first linked.
            val linkSource = cardLink?.optString("sourceId")?.takeIf(String::isNotBlank) ?: request.sourceId
            val id = cardLink?.optString("financialId")?.takeIf(String::isNotBlank) ?: request.sourceId
            val canonical = links.canonical(id)
            require(canonical !in links.ambiguous && linkSource !in links.ambiguous)
            val result = TripAccountingRules.result(source, true) ?: return TripAccountingRules.Change(s, "incomplete")
            val matches = history.rows().filter { links.canonical(it.optString("offerId")) == canonical }
            val pendingMatches = pending.rows().filter { links.canonical(TripAccountingRules.pendingId(it)) == canonical }
            // At most one history or pending row may match the canonical id.
            require(matches.size + pendingMatches.size <= 1)
            require(remove || request.receivedCents > 0L)
            // A card already tied to another source cannot add a trip that is not yet in history.
            if (!remove && cardLink != null && matches.isEmpty() && request.sourceId != linkSource) {
                return TripAccountingRules.Change(s, "card_already_linked")
            }
            val fare = if (remove) result.fare else
                FinanceMoneyR325.storedAmount(request.receivedCents).toDouble()
            // The Double fare must convert back to exactly the stored amount. compareTo ignores
            // scale, so 12.5 and 12.50 match.
            require(remove || fare.toBigDecimal().compareTo(FinanceMoneyR325.storedAmount(request.receivedCents)) == 0)
            val input = TripInput(
                fare = fare, pickupKm = 0.0, rideKm = result.totalKm,
                pickupMin = 0.0, rideMin = result.totalMin
            )
            val criteria = DriverCriteria(
                minKm = 0.0, minHour = 0.0,
                costPerKm = result.costPerKmUsed ?: 0.0, costConfigured = result.costConfigured
            )
            val evaluated = TripCalculator.evaluate(input, criteria)
                ?: return TripAccountingRules.Change(s, "invalid")
            val completed = evaluated.copy(
                estimatedCost = result.estimatedCost,
                estimatedBalance = if (result.costConfigured) fare - result.estimatedCost else 0.0,
                grade = "SEM AVALIAÇÃO"
            )
            Ready(request, canonical, source, linkSource, matches, pendingMatches, completed, cardLink)
        }
        // Two requests that resolve to the same canonical id are rejected.
        require(ready.map(Ready::id).distinct().size == ready.size)
        // Removals touch only ids already in history. Additions skip them, so a trip that is
        // already saved is not added twice.
        val removals = if (remove) ready.filter { it.matches.isNotEmpty() }.map(Ready::id).toSet() else emptySet()
        val additions = if (remove) emptyList() else ready.filter { it.matches.isEmpty() }
        // Pending rows for added ids are dropped, because each such trip moves into history.
        val removePending = additions.map(Ready::id).toSet()
        val nextHistory = JSONArray().apply {
            (0 until history.length()).forEach { index ->
                val item = history.optJSONObject(index)
                // Non-object entries are kept unchanged.
                if (item == null || links.canonical(item.optString("offerId")) !in removals) put(history.get(index))
            }
        }
        val nextPending = JSONArray().apply {
            (0 until pending.length()).forEach { index ->
                val item = pending.optJSONObject(index)
                if (item == null || links.canonical(TripAccountingRules.pendingId(item)) !in removePending) put(pending.get(index))
            }
        }
        additions.forEach { row ->
            val active = row.pending.singleOrNull()
            // The pending acceptedAt wins when it is positive, and completedAt never falls below the
            // capture time.
            val captured = if (active == null) row.request.capturedAt else
                active.optLong("acceptedAt").takeIf { it > 0L } ?: row.request.capturedAt
            // For example, pending acceptedAt 1000 with capture 1500 gives accepted 1000 and
            // completed 1500. With acceptedAt 2000, both become 2000.
            val accepted = row.result.copy(
                completedAt = maxOf(captured, row.request.capturedAt),
                acceptedAt = captured,
                offerId = row.id
            )
            val value = TripAccountingRules.encode(accepted)
                .put("receivedCents", row.request.receivedCents.toString())
                .put("captureReceiptConfirmed", true)
                .put("captureReceiptSource", row.request.sourceId)
            // The old fields are saved before the decision is marked accepted. The fingerprint of
            // the edited decision lets a later removal detect edits made since.
            if (row.source.optString("choice") != "accepted") {
                value.put("capturePreviousDecision", row.source.previousDecision())
                row.source.put("choice", "accepted").put("decidedAt", now).put("driverConfirmed", true)
                    .put("platformConfirmed", false).put("evidence", "driver_capture_receipt")
                    .put("driverCompletionConfirmed", true)
                value.put("captureManualDecisionHash", DecisionHistoryRules.fingerprint(row.source.toString()))
            }
            nextHistory.put(value)
            // Both the canonical id and the request source are marked with the capture time.
            accounted.put(row.id, row.request.capturedAt)
            accounted.put(row.request.sourceId, row.request.capturedAt)
        }
        ready.filter { it.id in removals }.forEach { row ->
            val first = row.matches.single()
            val current = decisions.rows().singleOrNull { it.sourceId() == row.linkSource }
            val previous = first.optJSONObject("capturePreviousDecision")
            // The decision is restored only if the platform has not confirmed it and its
            // fingerprint still equals the one saved at capture. Otherwise it stays as it is.
            if (previous != null && current != null && !current.optBoolean("platformConfirmed")) {
                val expected = first.optString("captureManualDecisionHash")
                val actual = DecisionHistoryRules.fingerprint(current.toString())
                if (actual == expected) decisionFields.forEach {
                    if (previous.isNull(it)) current.remove(it) else current.put(it, previous.get(it))
                }
            }
            // The same removal marker is written under the canonical id, the card's source and the
            // request source.
            val removed = JSONObject().put("captureReceiptRemoved", true)
            accounted.put(row.id, removed)
            accounted.put(row.linkSource, removed)
            accounted.put(row.request.sourceId, removed)
        }
        // Only requests without an existing card get a new card, pointing at the canonical id.
        if (!remove) ready.filter { it.priorLink == null }.forEach {
            accounted.put(
                cardKey(it.request.captureId),
                JSONObject().put("captureReceiptLink", true)
                    .put("financialId", it.id).put("sourceId", it.request.sourceId)
            )
        }
        val changed = additions.size + removals.size
        // When no new card was written either, nothing changed and the old state is returned. A
        // batch that only wrote cards still returns saved with a count of 0.
        if (changed == 0 && (remove || ready.all { it.priorLink != null })) {
            return TripAccountingRules.Change(s, "already_saved")
        }
        // The arguments are positional, so they must follow the order of State's constructor
        // parameters.
        TripAccountingRules.Change(
            s.copy(nextHistory.toString(), nextPending.toString(), decisions.toString(), accounted.toString()),
            "saved", changed
        )
    } catch (e: Exception) {
        TripAccountingRules.Change(s, "data_error")
    } }
}
