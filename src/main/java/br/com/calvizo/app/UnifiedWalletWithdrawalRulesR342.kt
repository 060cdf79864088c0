/*
 * Validates and applies the removal of wallet receipts from trip-accounting history. prepare
 * parses the state into a Context and matches each financial period row to exactly one decoded
 * history receipt, by canonical offer for linked rows or by decoded position for unlinked ones. It
 * returns requests that carry an identity, a hash of the raw entry and an alias set. withdraw
 * rebuilds the same Context from the state it is given and re-checks each request's hash and
 * aliases before dropping the matched entries and marking every alias as removed in the accounted
 * map. Both return "stale_receipt" when a match no longer holds and "data_error" on any exception.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

object UnifiedWalletWithdrawalRulesR342 {
    /**
     * requests keeps its empty default for every code other than "prepared".
     */
    data class Preparation(
        val code: String,
        val requests: List<Request> = emptyList()
    ) { val ok get() = code == "prepared" }

    /**
     * prepare produces these and withdraw consumes them unchanged, so all three fields must still
     * match the state that withdraw receives.
     */
    data class Request(
        val identity: String,
        val expectedRawHash: String,
        val aliases: Set<String>
    )

    /**
     * index is the position in the raw history array and is used for removal, while decodedIndex
     * counts only decodable entries: history [trip, junk, trip] gives indices 0 and 2 but
     * decodedIndex 0 and 1.
     */
    private data class Receipt(
        val index: Int,
        val decodedIndex: Int,
        val raw: JSONObject,
        val ride: TripResult
    )

    /**
     * seen is a fresh parse of state.accounted, so withdraw can write to it without touching the
     * caller's state.
     */
    private data class Context(
        val history: JSONArray,
        val receipts: List<Receipt>,
        val decisions: List<JSONObject>,
        val links: FinancialIdentityRules.Links,
        val seen: JSONObject,
        val pending: JSONArray
    )

    private val digest = Regex("[a-f0-9]{64}")

    /**
     * A package "a" with offerToken 7 gives "a:7", and a missing token gives 0.
     */
    private fun sourceId(value: JSONObject): String =
        "${value.optString("package")}:${value.optLong("offerToken")}"
    /**
     * A blank value or the text "null" counts as no offer.
     */
    private fun id(value: JSONObject): String? =
        value.optString("offerId").takeIf { it.isNotBlank() && it != "null" }
    private fun hash(value: JSONObject): String =
        DecisionHistoryRules.fingerprint(value.toString())

    private fun objects(array: JSONArray): List<JSONObject> =
        buildList { for (i in 0 until array.length()) array.optJSONObject(i)?.let(::add) }

    /**
     * Decisions with no positive offerToken or no package are dropped before links are built from
     * their source-to-accountingId pairs.
     */
    private fun context(state: TripAccountingRules.State): Context {
        val history = JSONArray(state.history)
        val receipts = mutableListOf<Receipt>()
        for (i in 0 until history.length()) {
            val raw = history.optJSONObject(i) ?: continue
            // decodedIndex counts only entries that decode into a trip result
            TripAccountingRules.result(raw)?.let { receipts += Receipt(i, receipts.size, raw, it) }
        }
        val decisions = objects(JSONArray(state.decisions)).filter {
            it.optLong("offerToken") > 0L && it.optString("package").isNotBlank()
        }
        val candidates = decisions.map { decision ->
            sourceId(decision) to decision.optString("accountingId")
                .takeIf { it.isNotBlank() && it != "null" }
        }
        return Context(
            history = history,
            receipts = receipts,
            decisions = decisions,
            links = FinancialIdentityRules.links(candidates),
            seen = JSONObject(state.accounted),
            pending = JSONArray(state.pending)
        )
    }

    /**
     * Unlinked receipts get no aliases, and any ambiguous or private link makes a require fail
     * instead of returning a partial set.
     */
    private fun aliases(context: Context, receipt: Receipt): Set<String> {
        val offer = id(receipt.raw) ?: return emptySet()
        val canonical = context.links.canonical(offer)
        require(
            offer !in context.links.ambiguous &&
                canonical !in context.links.ambiguous &&
                !canonical.startsWith("private:")
        )
        val decisions = context.decisions.filter {
            context.links.canonical(sourceId(it)) == canonical
        }
        require(decisions.all { it.optString("package") != "drivemax.private" })
        // Two decisions with the same source id under one canonical identity would give a
        // duplicate alias.
        require(decisions.map { sourceId(it) }.distinct().size == decisions.size)
        require(decisions.none { sourceId(it) in context.links.ambiguous })
        // Sorting makes withdraw's equality check independent of order.
        return (setOf(offer, canonical) + decisions.map { sourceId(it) }).toSortedSet()
    }

    /**
     * Receipts without an offer are identified by a hash of their raw JSON, so two identical raw
     * entries share one identity.
     */
    private fun identity(context: Context, receipt: Receipt): String =
        id(receipt.raw)?.let { "offer:${context.links.canonical(it)}" }
            ?: "wallet-unlinked:${hash(receipt.raw)}"

    // Unlinked receipts are only safe when every accepted decision is accounted for by a known identity
    private fun legacySafe(context: Context): Boolean {
        // Offers from receipts, pending entries and accounted keys are all compared in canonical
        // form.
        val known = buildSet<String> {
            context.receipts.mapNotNullTo(this) { id(it.raw) }
            objects(context.pending).mapNotNullTo(this, ::id)
            addAll(context.seen.keys().asSequence())
        }.map(context.links::canonical).toSet()
        return context.decisions.none { decision ->
            decision.optString("choice") == "accepted" &&
                !decision.has("manualEntryId") &&
                (sourceId(decision) in context.links.ambiguous ||
                    context.links.canonical(sourceId(decision)) !in known)
        }
    }

    /**
     * Cost fields are compared only when costConfigured is set; otherwise the row must hold null,
     * so a row with recordedCost 5.0 against an unconfigured ride counts as stale.
     */
    private fun exactSnapshot(row: FinancialPeriodDetail, receipt: Receipt): Boolean {
        val ride = receipt.ride
        return row.offerId == id(receipt.raw) &&
            row.completedAt == ride.completedAt &&
            row.acceptedAt == ride.acceptedAt &&
            row.fare == ride.fare &&
            row.km == ride.totalKm &&
            row.minutes == ride.totalMin &&
            row.perKm == ride.perKm &&
            row.perHour == ride.perHour &&
            row.perMinute == ride.perMin &&
            row.costPerKmRecorded == ride.costPerKmUsed.takeIf { ride.costConfigured } &&
            row.recordedCost == ride.estimatedCost.takeIf { ride.costConfigured } &&
            row.recordedNet == ride.estimatedBalance.takeIf { ride.costConfigured }
    }

    fun prepare(
        state: TripAccountingRules.State,
        rows: List<FinancialPeriodDetail>
    ): Preparation {
        return try {
            // A batch holds between 1 and 500 rows with distinct identities.
            require(rows.isNotEmpty() && rows.size <= 500 && rows.distinctBy { it.identity }.size == rows.size)
            val context = context(state)
            val prepared = rows.map { row ->
                require(
                    row.completed &&
                        row.source == FinancialRecordSource.FINANCIAL_RECORD &&
                        !row.identity.startsWith("private:") &&
                        row.packageName != "drivemax.private"
                )
                val matches = when {
                    row.identity.startsWith("unlinked:completed:") -> {
                        // "unlinked:completed:3" selects the receipt with decodedIndex 3 that has
                        // no offer id, and only while legacySafe holds.
                        val decoded = row.identity.removePrefix("unlinked:completed:").toIntOrNull()
                        require(decoded != null && legacySafe(context))
                        context.receipts.filter { it.decodedIndex == decoded && id(it.raw) == null }
                    }
                    row.identity.startsWith("offer:") -> {
                        val offer = row.offerId ?: throw IllegalArgumentException()
                        // The row identity must already be in canonical form.
                        require(row.identity == "offer:${context.links.canonical(offer)}")
                        context.receipts.filter { id(it.raw)?.let(context.links::canonical) == row.identity.removePrefix("offer:") }
                    }
                    else -> throw IllegalArgumentException()
                }
                // Zero matches, several matches or a changed snapshot return from prepare itself,
                // out of the map lambda.
                matches.singleOrNull()?.takeIf { exactSnapshot(row, it) }
                    ?: return Preparation("stale_receipt")
                val aliasSet = aliases(context, matches.single())
                // Unlinked receipts have empty aliases, so their rows need a null decisionId.
                require(row.decisionId == null || row.decisionId in aliasSet)
                val requestIdentity = identity(context, matches.single())
                // Two receipts that share an identity, such as identical unlinked raw entries,
                // could not be told apart by withdraw.
                require(context.receipts.count { identity(context, it) == requestIdentity } == 1)
                Request(requestIdentity, hash(matches.single().raw), aliasSet)
            }
            require(prepared.distinctBy(Request::identity).size == prepared.size)
            Preparation("prepared", prepared)
        } catch (e: Exception) {
            Preparation("data_error")
        }
    }

    fun withdraw(
        state: TripAccountingRules.State,
        requests: List<Request>
    ): TripAccountingRules.Change {
        return try {
            require(requests.isNotEmpty() && requests.size <= 500 && requests.distinctBy { it.identity }.size == requests.size)
            val context = context(state)
            val matches = requests.map { request ->
                require(digest.matches(request.expectedRawHash))
                // Both the hash and the alias set are recomputed from current state, so any change
                // after prepare gives "stale_receipt".
                val receipt = context.receipts.filter { identity(context, it) == request.identity }.singleOrNull()
                    ?.takeIf { hash(it.raw) == request.expectedRawHash && aliases(context, it) == request.aliases }
                    ?: return TripAccountingRules.Change(state, "stale_receipt")
                // Unlinked receipts are re-checked against legacySafe, since the state may differ
                // from the one prepare saw.
                require(id(receipt.raw) != null || (legacySafe(context) && request.aliases.isEmpty()))
                receipt
            }
            require(matches.distinctBy(Receipt::index).size == matches.size)
            val removedIndices = matches.map(Receipt::index).toSet()
            // The rebuilt history keeps the order of the remaining entries, because removedIndices
            // refer to the original array.
            val history = JSONArray()
            for (i in 0 until context.history.length()) {
                if (i !in removedIndices) history.put(context.history.get(i))
            }
            requests.forEach { request ->
                (request.aliases.ifEmpty { setOf(request.identity) }).forEach { alternative ->
                    val current = context.seen.optJSONObject(alternative)
                    // An entry flagged captureReceiptLink aborts the batch; any other existing
                    // entry is overwritten.
                    require(!(current != null && current.optBoolean("captureReceiptLink")))
                    context.seen.put(alternative, JSONObject()
                        .put("captureReceiptRemoved", true)
                        .put("walletReceiptRemoved", true))
                }
            }
            // pending and decisions are left as they were.
            val updated = state.copy(history = history.toString(), accounted = context.seen.toString())
            TripAccountingRules.Change(updated, "saved", matches.size)
        } catch (e: Exception) {
            // On failure the caller's state comes back unchanged, even if seen was already
            // modified.
            TripAccountingRules.Change(state, "data_error")
        }
    }
}
