/*
 * Keeps each owner's offer decisions as a JSON array in SharedPreferences, with a coverage record
 * and a partial flag that note when expired rows were pruned. load reads the array and drops
 * expired identified rows through pruneKnownRows. It writes the rest back through
 * commitWithRetention and turns readable rows into DecisionHistoryEntry values.
 * commitWithRetention checks the owner before and after building its edit, and it restores the
 * previous values when the commit fails. load and undo hold the OfferDecisionHistory lock, and
 * delete passes straight to ExplicitHistoryDeletionStore.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object DecisionHistoryStore {

    private fun partialKey(owner: String?): String = DriverHistoryStore.key("offer_decisions", owner) + "_partial"

    private fun coverageKey(owner: String?): String = DriverHistoryStore.key("offer_decisions", owner) + "_coverage"

    /**
     * With no stored coverage JSON, this returns a null bound with unknown equal to the partial
     * flag. Any malformed field throws inside runCatching and yields (null, true), so damaged
     * metadata reads as unknown coverage instead of failing.
     */
    fun coverage(p: SharedPreferences, owner: String?): ChoiceHistoryCoverage {
        val raw = p.getString(coverageKey(owner), null)
            ?: return ChoiceHistoryCoverage(null, p.getBoolean(partialKey(owner), false))
        return runCatching {
            val json = JSONObject(raw)
            // The version is compared numerically, so both 1 and 1.0 pass.
            require((json.opt("version") as? Number)?.toDouble() == 1.0)
            require(json.has("prunedThrough"))
            val prunedThrough = when (val value = json.opt("prunedThrough")) {
                JSONObject.NULL -> null
                is Number -> {
                    val asDouble = value.toDouble()
                    val asLong = value.toLong()
                    // The bound must be a positive whole number. For example, 1.5 gives asLong 1,
                    // and 1.0 differs from 1.5, so it is rejected.
                    require(asDouble.isFinite() && asLong > 0L && asLong.toDouble() == asDouble)
                    asLong
                }
                else -> throw IllegalArgumentException("Failed requirement.")
            }
            val unknown = json.opt("unknown")
            require(unknown is Boolean)
            // A record that claims known coverage with no bound is rejected while the partial flag
            // is set.
            require(unknown || prunedThrough != null || !p.getBoolean(partialKey(owner), false))
            ChoiceHistoryCoverage(prunedThrough, unknown)
        }.getOrDefault(ChoiceHistoryCoverage(null, true))
    }

    data class Pruned(val entries: JSONArray, val removed: Int, val prunedThrough: Long? = null)

    private fun array(p: SharedPreferences, owner: String?): JSONArray? =
        runCatching { JSONArray(DriverHistoryStore.read(p, "offer_decisions", owner)) }.getOrNull()

    private fun finite(obj: JSONObject, key: String): Double? {
        if (!obj.has(key) || obj.isNull(key)) return null
        // Missing, null, non-numeric and infinite values all become null.
        return obj.optDouble(key, Double.NaN).takeIf { it.isFinite() }
    }

    /**
     * Zero and negative timestamps are treated as absent.
     */
    private fun timestamp(obj: JSONObject, key: String): Long? =
        if (!obj.has(key) || obj.isNull(key)) null else obj.optLong(key).takeIf { it > 0L }

    /**
     * Only rows with a positive offerToken and a non-blank package can be removed. Every other
     * element is kept as it is, in its original order. The timestamp used is eventAt, falling back
     * to decidedAt. through is the largest removed timestamp: removing rows at 100 and 250 gives
     * 250.
     */
    fun pruneKnownRows(original: JSONArray, now: Long): Pruned {
        val kept = JSONArray()
        var removed = 0
        var through: Long? = null
        for (i in 0 until original.length()) {
            val row = original.opt(i)
            val rowObject = row as? JSONObject
            val identified = rowObject != null &&
                rowObject.optLong("offerToken") > 0L &&
                rowObject.optString("package").isNotBlank()
            val eventAt = if (identified) {
                timestamp(rowObject!!, "eventAt") ?: timestamp(rowObject, "decidedAt")
            } else null
            if (identified && DecisionHistoryRules.expired(eventAt, now)) {
                removed += 1
                through = maxOf(through ?: 0L, eventAt!!)
            } else {
                kept.put(row)
            }
        }
        return Pruned(kept, removed, through)
    }

    /**
     * The prior entries, coverage and partial values are captured first for rollback. An absent
     * partial key is recorded as null, so rollback removes it instead of writing false.
     */
    fun commitWithRetention(
        p: SharedPreferences,
        owner: String?,
        entries: JSONArray,
        removed: Int,
        prunedThrough: Long? = null
    ): Boolean {
        if (!DriverHistoryStore.ownerUnchanged(owner)) return false
        val entriesKey = DriverHistoryStore.key("offer_decisions", owner)
        val beforeEntries = p.getString(entriesKey, null)
        val beforeCoverage = p.getString(coverageKey(owner), null)
        val beforePartial = if (p.contains(partialKey(owner))) p.getBoolean(partialKey(owner), false) else null
        val editor = p.edit().putString(entriesKey, entries.toString())
        if (removed > 0) {
            val current = coverage(p, owner)
            // The new bound is the larger of the stored and incoming bounds. Once unknown is true
            // it stays true, and it also becomes true when this pruning supplies no bound.
            val newThrough = listOfNotNull(current.prunedThrough, prunedThrough).maxOrNull()
            editor.putBoolean(partialKey(owner), true)
                .putString(coverageKey(owner), JSONObject()
                    .put("version", 1).put("prunedThrough", newThrough ?: JSONObject.NULL)
                    .put("unknown", current.unknown || prunedThrough == null).toString())
        }
        // The owner is checked again just before the commit, in case it changed while the edit was
        // being built.
        if (!DriverHistoryStore.ownerUnchanged(owner)) return false
        return if (editor.commit()) {
            // After a successful commit, the cached evaluation snapshot for this owner is
            // invalidated.
            OfferEvaluationSnapshot.invalidate(owner)
            true
        } else {
            // Any error during rollback is swallowed. The failure is traced and false is returned
            // either way.
            runCatching {
                val rollback = p.edit()
                if (beforeEntries == null) rollback.remove(entriesKey) else rollback.putString(entriesKey, beforeEntries)
                if (beforeCoverage == null) rollback.remove(coverageKey(owner)) else rollback.putString(coverageKey(owner), beforeCoverage)
                if (beforePartial == null) rollback.remove(partialKey(owner)) else rollback.putBoolean(partialKey(owner), beforePartial)
                rollback.commit()
            }
            DecisionReadTrace.record(p, "history_commit_failed")
            false
        }
    }

    /**
     * Returns null unless the row has a positive token and a non-blank package. The id is
     * "package:token", so rows that share both values share an id. correctedAt is filled only for
     * driver-confirmed rows, and an accountingId of the literal text "null" is treated as absent.
     */
    fun entry(row: JSONObject): DecisionHistoryEntry? {
        val token = row.optLong("offerToken").takeIf { it > 0L } ?: return null
        val pkg = row.optString("package").takeIf { it.isNotBlank() } ?: return null
        return DecisionHistoryEntry(
            id = "$pkg:$token", choice = OfferOutcomeRules.choice(row), packageName = pkg,
            decidedAt = timestamp(row, "decidedAt"), eventAt = timestamp(row, "eventAt"),
            fare = finite(row, "fare"), km = finite(row, "km"), minutes = finite(row, "minutes"),
            perKm = finite(row, "perKm"), perHour = finite(row, "perHour"), grade = row.optString("grade"),
            costConfigured = if (row.has("costConfigured") && !row.isNull("costConfigured")) row.optBoolean("costConfigured") else null,
            costPerKmUsed = finite(row, "costPerKmUsed"),
            estimatedCost = finite(row, "estimatedCost"), estimatedBalance = finite(row, "estimatedBalance"),
            platformConfirmed = row.optBoolean("platformConfirmed"),
            snapshotHash = DecisionHistoryRules.fingerprint(row.toString()), accountingId = row.optString("accountingId").takeIf { it.isNotBlank() && it != "null" },
            driverConfirmed = row.optBoolean("driverConfirmed"),
            previousChoice = row.optJSONObject("manualPreviousDecision")?.optString("choice")
                ?.takeIf { it in DecisionHistoryRules.choices },
            correctedAt = timestamp(row, "decidedAt").takeIf { row.optBoolean("driverConfirmed") },
            rawChoice = row.optString("choice"), lifecycleState = OfferOutcomeRules.state(row) ?: OfferOutcomeRules.choice(row),
            lifecycleAt = timestamp(row, "lifecycleAt")
        )
    }

    /**
     * Elements that are not objects, and rows that entry rejects, are left out.
     */
    private fun rows(a: JSONArray): List<DecisionHistoryEntry> =
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::entry) }

    data class Snapshot(val rows: List<DecisionHistoryEntry>, val partial: Boolean, val error: String? = null)

    /**
     * An unreadable array returns an error snapshot and writes nothing, which leaves the stored
     * text untouched.
     */
    fun load(p: SharedPreferences, owner: String?, now: Long = System.currentTimeMillis()): Snapshot = synchronized(OfferDecisionHistory) {
        if (!DriverHistoryStore.ownerUnchanged(owner)) return Snapshot(emptyList(), true, "Conta alterada. Abra novamente o histórico.")
        val loaded = array(p, owner)
            ?: return Snapshot(emptyList(), true, "Histórico ilegível. Os dados foram preservados.")
        val pruned = pruneKnownRows(loaded, now)
        val a = pruned.entries
        val removedExpired = pruned.removed
        val parsed = rows(a)
        /**
         * Counts the kept elements that did not parse. For example, 10 kept elements with 2
         * unreadable give 8 rows and a partial snapshot.
         */
        val skipped = a.length() - parsed.size
        var error = if (skipped > 0) "Há registros ilegíveis preservados, não incluídos nos totais." else null
        /**
         * Retention is written only when something expired. If the commit fails, the pruned rows
         * are still returned but storage keeps the old array.
         */
        if (removedExpired > 0 && !commitWithRetention(p, owner, a, removedExpired, pruned.prunedThrough)) {
            error = "Não foi possível concluir a retenção local. Tente novamente."
        }
        /**
         * The snapshot is partial if any row was skipped, if anything was pruned now, or if
         * earlier pruning set the flag.
         */
        return Snapshot(parsed, skipped > 0 || removedExpired > 0 || p.getBoolean(partialKey(owner), false), error)
    }

    data class Undo(
        val owner: String?,
        val removed: List<String>,
        val deletedAt: Long,
        val ledgerBefore: Map<String, String> = emptyMap(),
        val ledgerAfter: Map<String, String> = emptyMap()
    )
    data class Mutation(val ok: Boolean, val undo: Undo? = null, val count: Int = 0)

    fun delete(p: SharedPreferences, owner: String?, expectedRows: List<DecisionHistoryEntry>, now: Long = System.currentTimeMillis()): Mutation =
        ExplicitHistoryDeletionStore.deleteChoices(p, owner, expectedRows, now)

    /**
     * Undo records that carry ledgerBefore belong to explicit deletion and are handled there.
     * Otherwise the owner must match the one in the record and must still be current.
     */
    fun undo(p: SharedPreferences, owner: String?, undo: Undo, now: Long = System.currentTimeMillis()): Mutation = synchronized(OfferDecisionHistory) {
        if (undo.ledgerBefore.isNotEmpty()) return ExplicitHistoryDeletionStore.undo(p, owner, undo, now)
        if (owner != undo.owner || !DriverHistoryStore.ownerUnchanged(owner)) return Mutation(false)
        val a = array(p, owner)
            ?: return Mutation(false)
        /**
         * Removed rows are stored as JSON text, and any that no longer parse are dropped.
         */
        val removedObjects = undo.removed.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
        val restorable = DecisionHistoryRules.restorable(removedObjects.mapNotNull(::entry), rows(a), undo.deletedAt, now).map { it.id }.toSet()
        val toRestore = removedObjects.filter { entry(it)?.id in restorable }
        /**
         * Restored rows are appended at the end of the array, not put back at their former
         * positions.
         */
        toRestore.forEach(a::put)
        /**
         * This check runs after the in-memory append but before any write, so storage stays
         * unchanged when nothing is restorable.
         */
        if (restorable.isEmpty()) return Mutation(false)
        val ok = DriverHistoryStore.ownerUnchanged(owner) && DriverHistoryStore.write(p, "offer_decisions", owner, a.toString())
        /**
         * The count is the number of distinct restorable ids, and it is zero when the write fails.
         */
        return Mutation(ok, count = if (ok) restorable.size else 0)
    }
}
