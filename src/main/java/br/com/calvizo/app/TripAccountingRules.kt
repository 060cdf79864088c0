/*
 * Computes new trip accounting states from four JSON text blobs (history, pending, decisions and
 * an accounted-id map) without doing any I/O. Each public operation parses the blobs with
 * org.json, edits those parsed copies and returns a Change that carries a result code and the
 * rewritten text, or the input State when nothing applies or parsing fails. result and encode
 * convert between stored rows and TripResult. reconcile copies recent accepted decisions into
 * pending, save records one trip and saveCapturedBatch accepts a batch of captured decisions. Rows
 * are matched by id after mapping through the financial links, and the accounted map is pruned by
 * recentSeen on every write.
 */
package br.com.calvizo.app

import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Pure, synchronous trip state transitions; persistence is the caller's only job. */
object TripAccountingRules {
    /**
     * The four fields are raw JSON text; the defaults are an empty array or an empty object, so a
     * fresh State parses cleanly.
     */
    data class State(
        val history: String = "[]",
        val pending: String = "[]",
        val decisions: String = "[]",
        val accounted: String = "{}"
    )

    /**
     * When code is anything other than "saved", the state returned by this file is the caller's
     * input state, unchanged; added counts the rows written.
     */
    data class Change(
        val state: State,
        val code: String,
        val added: Int = 0
    ) {
        /**
         * "unchanged" and "already_saved" count as success, while codes such as "data_error",
         * "stale_offer", "invalid" and "invalid_batch" do not.
         */
        val ok get() = code == "saved" || code == "unchanged" || code == "already_saved"
    }

    /**
     * linkId is a decision id of the form package:offerToken that selects the source decision;
     * sourceHash is the fingerprint that decision's JSON text must still have.
     */
    data class Entry(
        val formId: String,
        val result: TripResult,
        val completed: Boolean,
        val at: Long,
        val provider: String,
        val linkId: String? = null,
        val sourceHash: String? = null
    )

    /**
     * Missing keys, JSON null and values that don't give a finite number (optDouble falls back to
     * NaN) all become null, so "abc" or Infinity reads as absent.
     */
    private fun JSONObject.number(key: String): Double? =
        if (!has(key) || isNull(key)) null
        else optDouble(key, Double.NaN).takeIf { it.isFinite() }

    /**
     * Zero or negative times read as null, so the 0L that encode writes for a missing time comes
     * back as null.
     */
    private fun JSONObject.time(key: String) = optLong(key, 0L).takeIf { it > 0 }

    private fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }

    /**
     * For example, package "com.app99.driver" with offerToken 42 gives "com.app99.driver:42"; a
     * row with neither field gives ":0".
     */
    private fun decisionId(r: JSONObject) = "${r.optString("package")}:${r.optLong("offerToken")}"

    /**
     * A blank value and the literal text "null" both count as no accounting id.
     */
    private fun JSONObject.accountingId() =
        optString("accountingId").takeIf { it.isNotBlank() && it != "null" }

    /**
     * Only decision rows with a positive token and a non-blank package contribute a pair of
     * decision id and accounting id (the accounting id may be null).
     */
    private fun financialLinks(rows: JSONArray): FinancialIdentityRules.Links =
        rows.objects()
            .filter { it.optLong("offerToken") > 0L && it.optString("package").isNotBlank() }
            .map { decisionId(it) to it.accountingId() }
            .let(FinancialIdentityRules::links)

    private fun JSONObject.offerId() =
        optString("offerId").takeIf { it.isNotBlank() && it != "null" }

    /**
     * A row with no offerId is keyed by a fingerprint of its whole JSON text, so its id changes
     * whenever any of its fields changes.
     */
    fun pendingId(r: JSONObject) = r.offerId() ?: "legacy:" + DecisionHistoryRules.fingerprint(r.toString())

    /** Parses a stored row; trip rows keep their stored offer id, decision rows use their decision id. */
    fun result(r: JSONObject, decision: Boolean = false): TripResult? {
        // Fare, km and minutes are required; decision rows store minutes under "minutes", trip
        // rows under "min".
        val fare = r.number("fare") ?: return null
        val km = r.number("km") ?: return null
        val min = r.number(if (decision) "minutes" else "min") ?: return null
        // costPerKmUsed is read before the older costKm key, and a negative rate is treated as
        // absent.
        val costKm = (r.number("costPerKmUsed") ?: r.number("costKm"))?.takeIf { it >= 0 }
        val configured = r.optBoolean("costConfigured") && costKm != null
        // The evaluation gets only fare, km, minutes and the cost rate; a null result drops the
        // whole row.
        val base = TripCalculator.evaluate(TripInput(fare, 0.0, km, 0.0, min),
            DriverCriteria(0.0, 0.0, costKm ?: 0.0, configured)) ?: return null
        val trustedCost = configured && costKm != null
        val storedCost = r.number(if (decision) "estimatedCost" else "cost")
        val storedBalance = r.number(if (decision) "estimatedBalance" else "balance")
        // Stored cost and balance are used only when the cost is configured with a valid rate, the
        // stored cost is non-negative and a balance is present.
        val hasStoredCost = trustedCost && storedCost != null && storedCost >= 0 && storedBalance != null
        val withCost = when {
            // A decision row without a trusted stored cost has its cost fields zeroed and is
            // marked as not configured, rather than keeping the recalculated cost.
            decision && !hasStoredCost -> base.copy(estimatedCost = 0.0, estimatedBalance = 0.0,
                costConfigured = false, costPerKmUsed = null)
            hasStoredCost -> base.copy(estimatedCost = storedCost!!, estimatedBalance = storedBalance!!)
            else -> base
        }
        val perKm = r.number("perKm")?.takeIf { it >= 0 } ?: base.perKm
        val perHour = r.number("perHour")?.takeIf { it >= 0 } ?: base.perHour
        val perMin = r.number("perMin")?.takeIf { it >= 0 } ?: base.perMin
        // A missing grade or one outside the four listed values becomes "SEM AVALIAÇÃO".
        val grade = r.optString("grade")
            .takeIf { it in setOf("BOA", "ATENÇÃO", "RUIM", "SEM AVALIAÇÃO") }
            ?: "SEM AVALIAÇÃO"
        // Stored metrics take precedence over the recalculated ones.
        return withCost.copy(perKm = perKm, perHour = perHour, perMin = perMin, grade = grade,
            completedAt = r.time("completedAt"),
            acceptedAt = r.time(if (decision) "decidedAt" else "acceptedAt"),
            offerId = if (decision) decisionId(r) else r.offerId())
    }

    /**
     * The rate is written under both costKm and costPerKmUsed so that result can read either key;
     * null times are written as 0L.
     */
    fun encode(r: TripResult): JSONObject = JSONObject()
        .put("fare", r.fare).put("km", r.totalKm).put("min", r.totalMin)
        .put("perKm", r.perKm).put("perHour", r.perHour).put("perMin", r.perMin)
        .put("grade", r.grade).put("cost", r.estimatedCost)
        .put("balance", r.estimatedBalance).put("costConfigured", r.costConfigured)
        .put("costKm", r.costPerKmUsed ?: JSONObject.NULL)
        .put("costPerKmUsed", r.costPerKmUsed ?: JSONObject.NULL)
        .put("completedAt", r.completedAt ?: 0L)
        .put("acceptedAt", r.acceptedAt ?: 0L)
        .put("offerId", r.offerId ?: JSONObject.NULL)

    /**
     * Objects flagged captureReceiptRemoved or captureReceiptLink are kept as they are; other
     * values are kept only as positive timestamps that DecisionHistoryRules.expired does not
     * reject.
     */
    private fun recentSeen(raw: String, now: Long): JSONObject {
        val old = JSONObject(raw)
        val checked = JSONObject()
        for (id in old.keys()) {
            val value = old.optJSONObject(id)
            if (value?.optBoolean("captureReceiptRemoved") == true ||
                value?.optBoolean("captureReceiptLink") == true) {
                checked.put(id, value); continue
            }
            // optLong gives 0 for an unflagged object value, so such entries are dropped.
            val seen = old.optLong(id)
            if (seen > 0 && !DecisionHistoryRules.expired(seen, now)) checked.put(id, seen)
        }
        return checked
    }

    /** Adds recent accepted decisions that are missing from history and pending. */
    fun reconcile(s: State, now: Long): Change { return try {
        // Any parse error or thrown exception below is caught at the end and returns "data_error"
        // with the state unchanged.
        val h = JSONArray(s.history)
        val p = JSONArray(s.pending)
        val d = JSONArray(s.decisions)
        val links = financialLinks(d)
        val checkedSeen = recentSeen(s.accounted, now)
        // History rows without an offerId are left out here, so the legacy matching below is the
        // only way they can absorb a decision.
        val visible = (h.objects().mapNotNull { it.offerId() } + p.objects().map { pendingId(it) })
            .mapTo(mutableSetOf(), links::canonical)
        // An id that is still in the accounted map is not added again, even if its row is gone
        // from history and pending.
        val accounted = checkedSeen.keys().asSequence().map(links::canonical).toSet()
        var added = 0
        var migrated = false
        for (row in d.objects()) {
            // Decisions created by save carry manualEntryId and already have their own row.
            if (row.optString("choice") != "accepted" || row.has("manualEntryId")) continue
            val at = row.time("eventAt") ?: row.time("decidedAt")
            // eventAt takes precedence over decidedAt; times after now and expired times are
            // skipped.
            if (at == null || now < at || DecisionHistoryRules.expired(at, now)) continue
            val rawToken = decisionId(row)
            // A single ambiguous id aborts the whole reconciliation instead of skipping that row.
            if (rawToken in links.ambiguous) return Change(s, "data_error")
            val token = links.canonical(rawToken)
            if (row.optLong("offerToken") <= 0L || row.optString("package").isBlank() ||
                token in visible || token in accounted) continue
            val ride = result(row, decision = true)?.copy(offerId = token) ?: continue
            // acceptedAt comes from the decision's decidedAt in result, so a row that has only
            // eventAt is skipped.
            val legacyAt = ride.acceptedAt ?: continue
            val allRows = h.objects() + p.objects()
            // A legacy match needs no offerId, exactly the same acceptedAt, a fare within 0.005,
            // and km and minutes within 0.001; for example, a stored fare of 23.504 matches 23.50.
            val matches = allRows.filter {
                it.offerId() == null && it.time("acceptedAt") == legacyAt &&
                    it.number("fare")?.let { v -> abs(v - ride.fare) < 0.005 } == true &&
                    it.number("km")?.let { v -> abs(v - ride.totalKm) < 0.001 } == true &&
                    it.number("min")?.let { v -> abs(v - ride.totalMin) < 0.001 } == true
            }
            // Two candidate rows throw, and the catch turns that into "data_error".
            if (matches.size > 1) throw IllegalStateException("Ambiguous legacy acceptance")
            // A single matching legacy row without an offer id is linked instead of adding a new one.
            matches.singleOrNull()?.let {
                // The matched object lives inside h or p and is edited in place; p is always
                // re-serialized, and h only when migrated is true.
                it.put("offerId", token); visible += token
                checkedSeen.put(token, at); migrated = true
            }
            // After a migration the token is visible, so no duplicate pending row is added.
            if (token in visible) continue
            p.put(encode(ride.copy(acceptedAt = legacyAt)))
            visible += token; checkedSeen.put(token, at); added++
        }
        // Decisions are never rewritten here; history is rewritten only when a legacy row was
        // linked.
        if (added == 0 && !migrated) Change(s, "unchanged")
        else Change(s.copy(
            history = if (migrated) h.toString() else s.history,
            pending = p.toString(), accounted = checkedSeen.toString()), "saved", added)
    } catch (_: Exception) { Change(s, "data_error") } }

    /**
     * Validates one entry, resolves its source decision, rejects duplicates, then moves or writes
     * the trip row and updates or creates the decision; any failed require or parse error returns
     * "invalid".
     */
    fun save(s: State, e: Entry, now: Long): Change { return try {
        // e.at may be up to 60 000 ms after now, and the provider must be one of the three listed
        // values.
        require(e.formId.isNotBlank() && e.formId.length <= 100 &&
            e.at > 0L && e.at <= now + 60_000L &&
            e.provider in setOf("com.ubercab.driver", "com.app99.driver", "manual")) {
            "Failed requirement."
        }
        // All six metrics must be finite and strictly positive; the cost fields are checked only
        // when the cost is configured.
        e.result.let { r ->
            require(listOf(r.fare, r.totalKm, r.totalMin, r.perKm, r.perHour, r.perMin)
                .all { it.isFinite() && it > 0.0 }) { "Failed requirement." }
            require(!r.costConfigured || (
                r.costPerKmUsed?.let { it.isFinite() && it >= 0.0 } == true &&
                r.estimatedCost.isFinite() && r.estimatedCost >= 0.0 &&
                r.estimatedBalance.isFinite())) {
                "Failed requirement."
            }
        }
        val h = JSONArray(s.history)
        val p = JSONArray(s.pending)
        val d = JSONArray(s.decisions)
        // Zero or several decisions with the link id both leave source null.
        val source = e.linkId?.let { token -> d.objects().singleOrNull { decisionId(it) == token } }
        // Any change to the decision since the hash was taken, or a missing decision, gives
        // "stale_offer".
        e.sourceHash?.let { expected ->
            if (source == null || DecisionHistoryRules.fingerprint(source.toString()) != expected) {
                return Change(s, "stale_offer")
            }
        }
        // The source decision's accounting id takes precedence over the link id.
        val offerId = source?.accountingId() ?: e.linkId ?: "manual:${e.formId}"
        // Both the accounting id and the decision id are searched, so a row stored under either
        // one is found.
        val accountedIds = setOf(offerId) + listOfNotNull(source?.let(::decisionId))
        val links = financialLinks(d)
        if (accountedIds.any { it in links.ambiguous }) return Change(s, "data_error")
        val canonicalIds = accountedIds.mapTo(mutableSetOf(), links::canonical)
        val history = h.objects().filter { it.offerId()?.let(links::canonical) in canonicalIds }
        val pending = p.objects().filter { links.canonical(pendingId(it)) in canonicalIds }
        // More than one matching row is treated as corrupt data; a matching history row means the
        // trip was already completed.
        if (history.size + pending.size > 1) return Change(s, "data_error")
        if (history.isNotEmpty()) return Change(s, "already_saved")
        // Reusing the pending row's id lets a completion replace that row instead of adding a
        // second one.
        val recordId = pending.singleOrNull()?.let(::pendingId) ?: offerId
        // The lambda's return leaves save with "stale_offer" before require can throw, when a link
        // id has neither a source decision nor a pending row.
        require(e.linkId == null || source != null || pending.isNotEmpty()) { return Change(s, "stale_offer") }
        if (!e.completed && pending.isNotEmpty()) return Change(s, "already_saved")
        // Acceptance time comes from the pending row, then the accepted source decision, then the save time.
        val acceptedAt = pending.firstOrNull()?.time("acceptedAt")
            ?: source?.takeIf { it.optString("choice") == "accepted" }?.time("decidedAt")
            ?: e.at
        // Completion may be up to 59 999 ms before acceptance. With acceptedAt 100 000, e.at 50
        // 000 passes and is raised to 100 000 on the next line, while 40 000 fails.
        if (e.completed) require(e.at + 59_999L >= acceptedAt) { return Change(s, "invalid_date") }
        val completedAt = if (e.completed) maxOf(e.at, acceptedAt) else null
        val saved = e.result.copy(completedAt = completedAt, acceptedAt = acceptedAt,
            offerId = recordId)
        // Only a completing save drops the pending row with recordId; otherwise every pending row
        // is kept and the new one is appended.
        val replacement = JSONArray()
        for (i in 0 until p.length()) {
            val row = p.optJSONObject(i)
            if (!e.completed || row == null || pendingId(row) != recordId) replacement.put(p.get(i))
        }
        if (e.completed) h.put(encode(saved)) else replacement.put(encode(saved))
        // A source decision that isn't accepted becomes accepted at now, and its earlier choice,
        // time, evidence and confirmation are kept under manualPreviousDecision.
        source?.also {
            if (it.optString("choice") != "accepted") {
                it.put("manualPreviousDecision", JSONObject()
                    .put("choice", it.optString("choice")).put("decidedAt", it.optLong("decidedAt"))
                    .put("evidence", it.optString("evidence")).put("platformConfirmed", it.optBoolean("platformConfirmed")))
                it.put("choice", "accepted").put("decidedAt", now).put("driverConfirmed", true)
                    .put("evidence", "driver_manual_acceptance").put("platformConfirmed", false)
            }
            // An existing accounting id is kept; otherwise the record id is stored.
            it.put("accountingId", it.accountingId() ?: recordId)
            if (e.completed) it.put("driverCompletionConfirmed", true)
        }
        // An entry with no link gets a synthetic decision whose token starts at now (at least 1,
        // so financialLinks accepts it) and is bumped while provider:token is taken; for example,
        // 1000 taken gives 1001.
        if (source == null && e.linkId == null) {
            var token = now.coerceAtLeast(1L)
            val usedTokens = d.objects().map { decisionId(it) }.toSet()
            while ("${e.provider}:$token" in usedTokens) token++
            d.put(JSONObject().put("schemaVersion", 2)
                .put("choice", "accepted").put("package", e.provider).put("offerToken", token)
                .put("eventAt", e.at).put("decidedAt", now).put("platformConfirmed", false)
                .put("driverConfirmed", true).put("evidence", "driver_manual_entry")
                .put("manualEntryId", e.formId).put("accountingId", recordId)
                .put("fare", e.result.fare).put("km", e.result.totalKm)
                .put("minutes", e.result.totalMin).put("perKm", e.result.perKm)
                .put("perHour", e.result.perHour).put("grade", e.result.grade)
                .put("costConfigured", e.result.costConfigured)
                .put("costPerKmUsed", e.result.costPerKmUsed ?: JSONObject.NULL)
                .put("estimatedCost", if (e.result.costConfigured) e.result.estimatedCost else JSONObject.NULL)
                .put("estimatedBalance", if (e.result.costConfigured) e.result.estimatedBalance else JSONObject.NULL))
        }
        // The accounted time is the source's eventAt when present, otherwise the entry time.
        val checkedSeen = recentSeen(s.accounted, now)
        checkedSeen.put(recordId, source?.time("eventAt") ?: e.at)
        Change(State(h.toString(), replacement.toString(), d.toString(),
            checkedSeen.toString()), "saved", added = 1)
    } catch (_: Exception) { Change(s, "invalid") } }

    /**
     * Accepts a batch of captured decisions as pending trips under one requestId; replaying the
     * same batch is recognised through the stored batch hash and returns "already_saved".
     */
    fun saveCapturedBatch(
        s: State,
        entries: List<Entry>,
        requestId: String,
        now: Long
    ): Change {
        if (entries.isEmpty() || entries.size > 1000) return Change(s, "invalid_batch")
        // requestId must round-trip through UUID.fromString unchanged, so uppercase or
        // non-canonical forms are rejected.
        if (runCatching { UUID.fromString(requestId).toString() == requestId }.getOrDefault(false)) {} else return Change(s, "invalid_batch")
        if (entries.any { it.linkId == null } ||
            entries.map { it.linkId }.distinct().size != entries.size) {
            return Change(s, "duplicate_selection")
        }
        return try {
            val h = JSONArray(s.history)
            val p = JSONArray(s.pending)
            val d = JSONArray(s.decisions)
            val links = financialLinks(d)
            val seen = recentSeen(s.accounted, now)
            // The entries are sorted by link id first, so the hash doesn't depend on their order.
            val batchHash = DecisionHistoryRules.fingerprint(entries.sortedBy { it.linkId }
                .joinToString("\n") { "${it.linkId}:${it.sourceHash}" })
            // Reusing a requestId for a different selection is a conflict, not a retry.
            val previous = d.objects().filter { it.optString("driverAccountingBatchId") == requestId }
            if (previous.any { it.optString("driverAccountingBatchHash") != batchHash }) {
                return Change(s, "request_conflict")
            }
            data class Ready(
                val source: JSONObject,
                val entry: Entry,
                val financialId: String,
                val existing: Boolean
            )
            // The return inside map leaves saveCapturedBatch itself. Entries must be uncompleted,
            // carry requestId as formId, have an unexpired time no more than 60 000 ms ahead, name
            // a listed package and carry a 64-character lowercase hex hash.
            val ready = entries.map { item ->
                if (item.completed || item.formId != requestId || item.at <= 0L ||
                    item.at > now + 60_000L || DecisionHistoryRules.expired(item.at, now) ||
                    item.provider !in AutomaticOfferRules.packages ||
                    item.sourceHash?.matches(Regex("[a-f0-9]{64}")) != true) {
                    return Change(s, "invalid_batch")
                }
                val matches = d.objects().filter { decisionId(it) == item.linkId }
                if (matches.size != 1) {
                    return Change(s, if (matches.isEmpty()) "stale_offer" else "data_error")
                }
                val source = matches.single()
                /**
                 * Stamping changes the decision's fingerprint, so a decision already stamped by
                 * this same batch and accepted is let past the hash check.
                 */
                val retry = source.optString("driverAccountingBatchId") == requestId &&
                    source.optString("driverAccountingBatchHash") == batchHash &&
                    source.optString("driverAccountingSourceHash") == item.sourceHash &&
                    source.optString("choice") == "accepted"
                if (DecisionHistoryRules.fingerprint(source.toString()) != item.sourceHash && !retry) {
                    return Change(s, "stale_offer")
                }
                /**
                 * The decision must parse, and the result recomputed from it must equal the
                 * entry's result exactly.
                 */
                val decision = DecisionHistoryStore.entry(source) ?: return Change(s, "data_error")
                if (decision.choice !in DecisionHistoryRules.choices ||
                    decision.packageName != item.provider ||
                    CapturedOfferAccountingRules.result(decision) != item.result) {
                    return Change(s, "invalid_batch")
                }
                val offerId = decision.accountingId ?: item.linkId!!
                val ids = setOf(offerId, item.linkId!!)
                if (ids.any { it in links.ambiguous }) return Change(s, "data_error")
                val canonicalIds = ids.mapTo(mutableSetOf(), links::canonical)
                val rows = h.objects().filter { it.offerId()?.let(links::canonical) in canonicalIds } +
                    p.objects().filter { links.canonical(pendingId(it)) in canonicalIds }
                if (rows.size > 1) return Change(s, "data_error")
                val row = rows.singleOrNull()
                val financialId = row?.offerId() ?: offerId
                /**
                 * An id with no row but still present in the accounted map counts as existing, so
                 * no new row is written for it.
                 */
                val existingElsewhere = rows.isEmpty() && seen.keys().asSequence()
                    .any { links.canonical(it) in canonicalIds }
                if (rows.isEmpty() && existingElsewhere &&
                    source.optString("choice") != "accepted") {
                    return Change(s, "data_error")
                }
                Ready(source, item, financialId, rows.isNotEmpty() || existingElsewhere)
            }
            // Two entries that resolve to the same financial id are rejected together.
            if (ready.map { it.financialId }.distinct().size != ready.size) {
                return Change(s, "duplicate_selection")
            }
            var added = 0
            for (item in ready) {
                val source = item.source
                val entry = item.entry
                val alreadyAccepted = source.optString("choice") == "accepted"
                // A row that already exists with an accepted decision adds nothing, so a full
                // replay ends with "already_saved".
                if (item.existing && alreadyAccepted) continue
                if (!item.existing) {
                    // An already accepted decision keeps its own decidedAt as the acceptance time;
                    // otherwise the entry time is used.
                    val acceptedAt = if (alreadyAccepted) {
                        source.time("decidedAt") ?: entry.at
                    } else entry.at
                    p.put(encode(entry.result.copy(completedAt = null,
                        acceptedAt = acceptedAt, offerId = item.financialId)))
                    seen.put(item.financialId, source.time("eventAt") ?: entry.at)
                }
                if (!alreadyAccepted) {
                    source.put("manualPreviousDecision", JSONObject()
                        .put("choice", source.optString("choice"))
                        .put("decidedAt", source.optLong("decidedAt"))
                        .put("evidence", source.optString("evidence"))
                        .put("platformConfirmed", source.optBoolean("platformConfirmed")))
                    source.put("choice", "accepted").put("decidedAt", now)
                        .put("driverConfirmed", true)
                        .put("evidence", "driver_manual_acceptance")
                        .put("platformConfirmed", false)
                }
                // Every written decision is stamped with the batch id, the batch hash and its own
                // source hash, which the retry check above reads.
                val financialId = source.accountingId() ?: item.financialId
                source.put("accountingId", financialId)
                    .put("driverAccountingBatchId", requestId)
                    .put("driverAccountingBatchHash", batchHash)
                    .put("driverAccountingSourceHash", entry.sourceHash)
                added++
            }
            // History is never touched by a batch; only pending, decisions and the accounted map
            // are rewritten.
            if (added == 0) return Change(s, "already_saved")
            Change(s.copy(pending = p.toString(), decisions = d.toString(),
                accounted = seen.toString()), "saved", added)
        } catch (_: Exception) { Change(s, "data_error") }
    }
}
