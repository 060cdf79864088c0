/*
 * Keeps a per-owner JSON ledger of offer decisions in SharedPreferences under "offer_decisions".
 * recordSnapshot is the core path: it parses and prunes the ledger, then does one of three things.
 * It updates the row already stored for the token, reuses a pending row, or evaluates the offer
 * into a new row. It then commits through persist. Two small bounded lists, pending and receipts,
 * and the learning cache are all guarded by the object's monitor, since every non-private entry
 * point is @Synchronized.
 */
package br.com.calvizo.app

import android.content.Context

internal object OfferDecisionHistory {
    /**
     * Snapshot text of a row built for an owner, package and token but not yet confirmed as
     * committed, so a later call can reuse it instead of re-evaluating the offer.
     */
    private data class Pending(
        val preferences: android.content.SharedPreferences,
        val owner: String?,
        val pkg: String,
        val token: Long,
        val row: String
    )

    /**
     * Once the cap is exceeded the oldest entries are dropped first, so at most four rows can be
     * recovered.
     */
    private const val MAX_PENDING = 4
    private val pending = ArrayList<Pending>()

    /**
     * Proof that the token was present, tied to the exact ledger string read right after it was
     * stored.
     */
    private data class Receipt(
        val preferences: android.content.SharedPreferences,
        val owner: String?,
        val pkg: String,
        val token: Long,
        val ledger: String
    )

    private const val MAX_RECEIPTS = 4
    private val receipts = ArrayList<Receipt>()

    /**
     * Called only from synchronized members, so it shares their lock on the receipts list.
     */
    private fun acknowledge(
        p: android.content.SharedPreferences,
        owner: String?,
        pkg: String,
        token: Long
    ) {
        // A receipt for another owner or another preferences object clears the whole list, and any
        // older receipt for the same token is replaced.
        receipts.removeAll {
            it.owner != owner || it.preferences !== p ||
                (it.pkg == pkg && it.token == token)
        }
        receipts += Receipt(p, owner, pkg, token,
            DriverHistoryStore.read(p, "offer_decisions", owner))
        // Drops the oldest receipts first, keeping at most MAX_RECEIPTS.
        while (receipts.size > MAX_RECEIPTS) receipts.removeAt(0)
    }

    @Synchronized
    internal fun ensureObserved(
        p: android.content.SharedPreferences,
        pkg: String,
        token: Long,
        offer: ExtractedOffer,
        now: Long,
        owner: String?,
        firstObservation: Boolean = true
    ): Boolean {
        // An owner change since the caller captured its owner means nothing is confirmed.
        if (!DriverHistoryStore.ownerUnchanged(owner)) return false
        val ledger = DriverHistoryStore.read(p, "offer_decisions", owner)
        // Identity comparison: a receipt only counts while the very same ledger string is current.
        if (receipts.any { it.preferences === p && it.owner == owner && it.pkg == pkg &&
                it.token == token && it.ledger === ledger }) return true
        // An unreadable ledger yields false rather than overwriting it with a new row.
        val current = runCatching { org.json.JSONArray(ledger) }.getOrNull() ?: return false
        val matches = (0 until current.length()).mapNotNull { current.optJSONObject(it) }
            .filter { it.optLong("offerToken") == token }
        if (matches.isNotEmpty()) {
            // Two rows sharing one token are ambiguous, so neither is trusted.
            val row = matches.singleOrNull() ?: return false
            // A token stored under another package, or a row that no longer decodes as a snapshot,
            // does not count as observed.
            if (row.optString("package") != pkg ||
                OfferEvaluationSnapshot.decode(row) == null) return false
            OfferEvaluationSnapshot.remember(owner, pkg, token, row)
            acknowledge(p, owner, pkg, token)
            return true
        }
        // No row exists for the token. With firstObservation false, only a pending row can be
        // reused and no new evaluation happens.
        return recordSnapshot(p, "offered", pkg, token, offer, now, expectedOwner = owner,
            allowNewObservation = firstObservation)
    }

    private data class LearningCache(
        val prefs: android.content.SharedPreferences,
        val owner: String,
        val ledger: String,
        val rows: org.json.JSONArray
    )

    /**
     * The parsed ledger is reused only while the same preferences, owner and identical ledger
     * string are current.
     */
    private var learningCache: LearningCache? = null

    @Synchronized
    internal fun learnedChoice(
        p: android.content.SharedPreferences,
        owner: String?,
        pkg: String,
        labels: List<String>
    ): String? {
        // Learning needs a known, unchanged owner; a null owner returns null.
        if (owner == null || !DriverHistoryStore.ownerUnchanged(owner)) return null
        val ledger = DriverHistoryStore.read(p, "offer_decisions", owner)
        val cached = learningCache?.takeIf {
            it.prefs === p && it.owner == owner && it.ledger === ledger }
        val rows = cached?.rows ?: run {
            // A parse failure returns null without touching the cache.
            val parsed = try { org.json.JSONArray(ledger) } catch (_: Throwable) { return null }
            learningCache = LearningCache(p, owner, ledger, parsed)
            parsed
        }
        // Every label is looked up, and an answer is returned only when all hits agree. For
        // example, hits "accepted" and "accepted" give "accepted", hits "accepted" and "rejected"
        // give null, and no hits give null.
        val choice = labels.mapNotNull { OfferValidatedLearningR335.lookup(rows, pkg, it) }
            .distinct().singleOrNull()
        // The owner is rechecked so a switch during the lookup discards the answer.
        return if (DriverHistoryStore.ownerUnchanged(owner)) choice else null
    }

    /**
     * Same as record, but it never evaluates a new offer. Only a stored or pending row for the
     * token can change.
     */
    @Synchronized
    fun recordExisting(
        context: Context, choice: String, pkg: String, token: Long, offer: ExtractedOffer,
        now: Long = System.currentTimeMillis(), confirmed: Boolean = false,
        expectedOwner: String? = EffectiveAccessRuntime.current().userId,
        evidence: String? = null,
        validatedAlias: String? = null
    ): Boolean = record(context, choice, pkg, token, offer, now, confirmed, expectedOwner,
        evidence, allowNewObservation = false, validatedAlias = validatedAlias)

    @Synchronized
    fun record(
        context: Context, choice: String, pkg: String, token: Long, offer: ExtractedOffer,
        now: Long = System.currentTimeMillis(), confirmed: Boolean = false,
        expectedOwner: String? = EffectiveAccessRuntime.current().userId,
        evidence: String? = null,
        allowNewObservation: Boolean = true,
        validatedAlias: String? = null
    ): Boolean {
        val p = context.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        val recorded = recordSnapshot(p, choice, pkg, token, offer, now, confirmed,
            expectedOwner, evidence, allowNewObservation, validatedAlias = validatedAlias)
        // The passenger message is prepared only after an acceptance has actually been committed.
        if (recorded && choice == "accepted") PassengerMessageClipboard.prepare(context, p, expectedOwner, pkg, token)
        return recorded
    }

    @Synchronized
    internal fun recordSnapshot(
        p: android.content.SharedPreferences, choice: String, pkg: String, token: Long,
        offer: ExtractedOffer, now: Long, confirmed: Boolean = false,
        expectedOwner: String? = EffectiveAccessRuntime.current().userId,
        evidence: String? = null,
        allowNewObservation: Boolean = true,
        validatedAlias: String? = null
    ): Boolean {
        // Unknown choices and non-positive tokens or timestamps are refused before any read.
        if (choice !in setOf("offered", "accepted", "rejected", "selected") || token <= 0L || now <= 0L) return false
        val owner = expectedOwner
        if (!DriverHistoryStore.ownerUnchanged(owner)) return false
        // Pending rows for a different owner or preferences object are discarded, so they can
        // never leak into this ledger.
        pending.removeAll { it.owner != owner || it.preferences !== p }
        val decisions = try {
            org.json.JSONArray(DriverHistoryStore.read(p, "offer_decisions", owner))
        } catch (_: Exception) { return false }
        // Pruning happens first; the removed rows and prunedThrough go to the commit so retention
        // is applied in the same write.
        val pruned = DecisionHistoryStore.pruneKnownRows(decisions, now)
        val active = pruned.entries
        var newRow: org.json.JSONObject? = null
        // After a successful commit it clears pending for the token, stores a receipt and
        // remembers the new row's snapshot. For an acceptance it also reconciles trip accounting
        // and starts a reminder. Reminder errors are swallowed so they cannot change the commit
        // result.
        fun persist(): Boolean {
            val committed = DecisionHistoryStore.commitWithRetention(p, owner, active,
                pruned.removed, pruned.prunedThrough)
            if (committed) {
                pending.removeAll { it.owner == owner && it.pkg == pkg && it.token == token }
                acknowledge(p, owner, pkg, token)
            }
            if (committed) newRow?.let { OfferEvaluationSnapshot.remember(owner, pkg, token, it) }
            if (committed && choice == "accepted") {
                TripAccountingStore.reconcile(p, owner, now)
                try {
                    val row = (0 until active.length()).mapNotNull { active.optJSONObject(it) }
                        .singleOrNull { it.optString("package") == pkg && it.optLong("offerToken") == token }
                    if (row != null) TripReminderStore.accepted(
                        p, owner, row, now, android.os.SystemClock.elapsedRealtime())
                } catch (_: Throwable) {
                }
            }
            return committed
        }

        // A row already stored for this token is updated in place; a different package
        // under the same token is rejected.
        for (i in 0 until active.length()) {
            val row = active.optJSONObject(i) ?: continue
            if (row.optLong("offerToken") != token) continue
            // The token belongs to another package's row, so nothing is written.
            if (row.optString("package") != pkg) return false
            // A transition refused by OfferDecisionTransition leaves the ledger unchanged and
            // returns false.
            val updated = OfferDecisionTransition.update(row, choice, now, confirmed,
                evidence) ?: return false
            // An alias is stored only on a confirmed acceptance; a null alias is passed as an
            // empty string.
            val alias = if (confirmed && choice == "accepted")
                OfferValidatedLearningR335.safeAlias(validatedAlias.orEmpty()) else null
            if (alias != null) updated.put("validatedActionAlias", alias)
            active.put(i, withOriginalDestination(owner, p, pkg, token, now, updated))
            return persist()
        }
        // A confirmed choice can only change a row already in the ledger, never create one.
        if (confirmed) return false
        // Reuse a row that was evaluated earlier but not yet committed.
        val previousPart = pending.firstOrNull {
            it.owner == owner && it.pkg == pkg && it.token == token }
        if (previousPart != null) {
            var row = org.json.JSONObject(previousPart.row)
            // An "offered" call re-adds the pending row as it was; any other choice applies an
            // unconfirmed transition first.
            if (choice != "offered")
                row = OfferDecisionTransition.update(row, choice, now, false, evidence) ?: return false
            row = withOriginalDestination(owner, p, pkg, token, now, row)
            active.put(row); newRow = row
            return persist()
        }
        // recordExisting and ensureObserved(firstObservation = false) stop here.
        if (!allowNewObservation) return false

        val flatCost = DriverCostSettings.value(p, owner)
        // Going through the float's decimal text keeps 1.8f as 1.8 instead of the widened
        // 1.7999999523162842.
        val minKm = p.getFloat("minKm", 1.8f).toString().toDouble()
        val minHour = p.getFloat("minHour", 50f).toString().toDouble()
        // A missing flat cost is evaluated as 0.0, with the configured flag false.
        val crit = DriverCriteria(minKm, minHour, flatCost ?: 0.0, flatCost != null)
        val input = TripInput(offer.fare, offer.pickupKm, offer.rideKm, offer.pickupMin, offer.rideMin)
        // Any failure in evaluation or either assessment returns false with nothing written.
        val raw = TripCalculator.evaluate(input, crit) ?: return false
        val settings = RefinementSettings(p, owner)
        val ptResult = runCatching {
            settings.assess(raw, input, token, offer = offer, english = false)
        }.getOrNull() ?: return false
        val enResult = runCatching {
            settings.assess(raw, input, token, offer = offer, english = true)
        }.getOrNull() ?: return false
        // Store the refined grade instead of the raw price grade.
        val adjusted = raw.copy(grade = ptResult.grade)

        // A new row has eventAt equal to decidedAt. Evidence defaults to "offer_observed" for an
        // offer and "explicit_accessibility_click" otherwise.
        val row = org.json.JSONObject()
            .put("schemaVersion", 3)
            .put("choice", choice)
            .put("package", pkg)
            .put("offerToken", token)
            .put("eventAt", now)
            .put("decidedAt", now)
            .put("evidence", evidence ?: if (choice == "offered")
                "offer_observed" else "explicit_accessibility_click")
            .put("platformConfirmed", false)
            .put("fare", adjusted.fare)
            .put("km", adjusted.totalKm)
            .put("minutes", adjusted.totalMin)
            .put("perKm", adjusted.perKm)
            .put("perHour", adjusted.perHour)
            .put("perMin", adjusted.perMin)
            .put("grade", adjusted.grade)
            .put("costConfigured", adjusted.costConfigured)
            .put("costMethod", "configured_per_km")
            .put("costPerKmUsed", adjusted.costPerKmUsed ?: org.json.JSONObject.NULL)
            .put("estimatedCost", if (adjusted.costConfigured)
                adjusted.estimatedCost else org.json.JSONObject.NULL)
            .put("estimatedBalance", if (adjusted.costConfigured)
                adjusted.estimatedBalance else org.json.JSONObject.NULL)
            .put("minKmUsed", crit.minKm)
            .put("minHourUsed", crit.minHour)
            .put("assessmentPt", org.json.JSONObject()
                .put("reasons", org.json.JSONArray(ptResult.reasons))
                .put("warnings", org.json.JSONArray(ptResult.warnings)))
            .put("assessmentEn", org.json.JSONObject()
                .put("reasons", org.json.JSONArray(enResult.reasons))
                .put("warnings", org.json.JSONArray(enResult.warnings)))
        // The destination and local example are captured only when the offer is first observed,
        // not on a direct click.
        if (choice == "offered") {
            originalDestinations.observe(p, owner, pkg, token, now, offer.destinationAddress)
            OfferValidatedLearningR335.example(pkg, offer)?.let { row.put("localExample", it) }
        }
        active.put(row)
        newRow = row

        // The row is queued before the commit and persist removes it on success, so it survives
        // only when the commit fails.
        pending += Pending(p, owner, pkg, token, row.toString())
        while (pending.size > MAX_PENDING) pending.removeAt(0)
        return persist()
    }

    // Destinations as first seen in the original offer, keyed per owner, package and token.
    private val originalDestinations = AcceptedDestinationMemory()

    /**
     * Attaches the destination first seen for this token, looked up by the row's eventAt, to the
     * row that is about to be stored.
     */
    private fun withOriginalDestination(
        owner: String?, prefs: android.content.SharedPreferences, packageName: String,
        token: Long, now: Long, row: org.json.JSONObject
    ): org.json.JSONObject {
        val original = originalDestinations.original(prefs, owner, packageName, token, row.optLong("eventAt"), now)
        return AcceptedDestinationJson.attach(row, owner, original)
    }
}
