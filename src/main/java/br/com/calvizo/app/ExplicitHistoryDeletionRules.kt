/*
 * Deletes user-chosen entries from a trip's stored JSON history and reports what was removed.
 * Before deleting, `choices` and `financial` check that the caller's list still matches the live
 * state, and they return null on any mismatch. Both then hand a set of ids to `remove`, which
 * resolves aliases through the decision links. `remove` then filters the completed, pending and
 * decision arrays in one pass each. `report` rebuilds the same period view that `financial`
 * compares against.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

object ExplicitHistoryDeletionRules {
    /**
     * Result of a deletion: the rewritten state plus how many decision entries and how many
     * completed or pending rows were dropped.
     */
    data class Change(
        val state: TripAccountingRules.State,
        val removedChoices: Int,
        val removedFinancial: Int
    )

    /**
     * Array elements that are not JSON objects are skipped; a malformed string makes `JSONArray`
     * throw.
     */
    private fun objects(raw: String): List<JSONObject> {
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let(::add)
            }
        }
    }

    fun decisions(state: TripAccountingRules.State) =
        objects(state.decisions).mapNotNull(DecisionHistoryStore::entry)

    fun report(
        state: TripAccountingRules.State,
        range: FinancialPeriodRange
    ): FinancialPeriodReport {
        val completed = objects(state.history).mapNotNull(TripAccountingRules::result)
        // Pending rows count only with a positive `acceptedAt`, and their offer id is replaced by
        // the pending id so later matching uses it.
        val pending = objects(state.pending).mapNotNull { value ->
            val result = TripAccountingRules.result(value) ?: return@mapNotNull null
            val acceptedAt = value.optLong("acceptedAt").takeIf { it > 0L } ?: return@mapNotNull null
            AcceptedRide(
                ride = result.copy(offerId = TripAccountingRules.pendingId(value)),
                acceptedAt = acceptedAt
            )
        }
        return FinancialPeriodRules.build(decisions(state), completed, pending, range)
    }

    fun choices(
        state: TripAccountingRules.State,
        expected: List<DecisionHistoryEntry>
    ): Change? {
        if (!DecisionHistoryRules.canDelete(expected, decisions(state))) return null
        // Choice deletion never targets unlinked rows, so the second set is empty.
        return remove(state, expected.map(DecisionHistoryEntry::id).toSet(), emptySet())
    }

    fun financial(
        state: TripAccountingRules.State,
        range: FinancialPeriodRange,
        expected: List<FinancialPeriodDetail>
    ): Change? {
        if (expected.isEmpty()) return null
        // Duplicate identities are rejected because each one must map to a distinct live row.
        if (expected.map(FinancialPeriodDetail::identity).distinct().size != expected.size) {
            return null
        }

        val current = report(state, range)
        val details = current.details + current.unknownDateRows
        // Every expected row must match exactly one live row, otherwise nothing is deleted.
        val atomicExpectation = expected.all { expectedRow ->
            details.count { currentRow ->
                currentRow.identity == expectedRow.identity &&
                    currentRow == expectedRow
            } == 1
        }
        if (!atomicExpectation) return null

        // A row may carry an offer id, a decision id, both or neither; rows with neither can only
        // be removed through their "unlinked:" identity.
        val ids = expected.flatMap { listOfNotNull(it.offerId, it.decisionId) }.toSet()
        val unlinked = expected.map(FinancialPeriodDetail::identity)
            .filter { it.startsWith("unlinked:") }
            .toSet()
        return remove(state, ids, unlinked)
    }

    private fun remove(
        state: TripAccountingRules.State,
        ids: Set<String>,
        unlinked: Set<String>
    ): Change? {
        val decisionList = decisions(state)
        val links = FinancialIdentityRules.links(
            decisionList.map { it.id to it.accountingId }
        )
        // An ambiguous id could resolve to more than one entry, so the whole deletion is refused
        // rather than guessed.
        if (ids.any { it in links.ambiguous }) return null
        val targetAliases = ids.map(links::canonical).toSet()
        var choices = 0
        var financial = 0

        fun prune(raw: String, collection: String): String {
            val source = JSONArray(raw)
            val retained = JSONArray()
            // Position among decodable completed rows, used by "unlinked:" identities.
            var decodedPosition = 0
            for (index in 0 until source.length()) {
                val value = source.opt(index)
                val entry = value as? JSONObject
                // Completed rows whose offerId is blank or the text "null" get no id and can only
                // match by position.
                val itemId = when (collection) {
                    "decisions" -> entry?.let(DecisionHistoryStore::entry)?.id
                    "pending" -> entry?.let(TripAccountingRules::pendingId)
                    else -> entry?.optString("offerId")
                        ?.takeIf { it.isNotBlank() && it != "null" }
                }
                val decoded = collection == "completed" &&
                    entry?.let(TripAccountingRules::result) != null
                val selected =
                    (itemId != null && links.canonical(itemId) in targetAliases) ||
                        (
                            decoded &&
                                "unlinked:$collection:$decodedPosition" in unlinked
                            )
                // Counted after the check, so the first decodable row is position 0; for rows
                // [decodable, non-object, decodable] the positions are 0, skipped, 1.
                if (decoded) decodedPosition += 1

                if (!selected) {
                    // The original value is kept as is, including non-object entries.
                    retained.put(value)
                    continue
                }
                if (collection == "decisions") choices += 1 else financial += 1
            }
            // If nothing was removed, the original string is returned untouched instead of a
            // re-serialized copy.
            return if (retained.length() == source.length()) raw else retained.toString()
        }

        val updated = state.copy(
            history = prune(state.history, "completed"),
            pending = prune(state.pending, "pending"),
            decisions = prune(state.decisions, "decisions")
        )
        // Null signals that no stored entry matched, even though the checks passed.
        return if (choices + financial == 0) null else Change(updated, choices, financial)
    }
}
