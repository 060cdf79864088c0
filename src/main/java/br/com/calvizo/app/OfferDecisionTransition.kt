/*
 * Builds the next version of a stored offer record when a decision or outcome is seen, or returns
 * null when the change is not allowed. An unconfirmed "offered" or "rejected" event with outcome
 * evidence takes the outcome path. Every other event takes the decision path. Both paths copy the
 * original through its JSON text and end in `annotate`, which appends to a capped lifecycle
 * history. The `original` object is never modified.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

object OfferDecisionTransition {
    fun update(
        original: JSONObject,
        choice: String,
        now: Long,
        confirmed: Boolean = false,
        evidence: String? = null
    ): JSONObject? {
        // `other` stays null for confirmed events and for choices other than "offered" or
        // "rejected".
        val other = if (choice in setOf("offered", "rejected") && !confirmed) {
            OfferOutcomeRules.outcome(evidence)
        } else null
        // Returns null for a timestamp of zero or less, an unknown choice, or an "offered" event
        // that has no outcome.
        if (
            now <= 0 ||
            (choice !in setOf("accepted", "rejected", "selected") &&
                (choice != "offered" || other == null))
        ) return null
        val previous = original.optString("choice")
        if (other != null) {
            // An outcome applies to offered or selected records, and to accepted ones only when
            // the outcome is a cancellation.
            if (previous !in setOf("offered", "selected") &&
                (previous != "accepted" || other != "cancelled")
            ) return null
            val before = OfferOutcomeRules.state(original)
            // Skips the change when the lifecycle is already terminal or unchanged, or when it
            // would go from replaced back to undecided.
            if (OfferOutcomeRules.terminal(before) || before == other ||
                before == "replaced" && other == "undecided"
            ) return null
            return JSONObject(original.toString()).annotate(original, other, now, evidence!!)
        }
        if (OfferOutcomeRules.terminal(OfferOutcomeRules.state(original))) return null
        // A rejection inferred from an offer that was replaced or ended can still be reversed by a
        // later accept or select.
        val rejectedRecovery = previous == "rejected" && original.optString("evidence") in
            setOf(
                "offer_replaced_without_acceptance",
                "offer_ended_without_acceptance"
            ) && choice in setOf("accepted", "selected")
        // A confirmed repeat of the same choice upgrades an unconfirmed record once. `decidedAt`
        // then keeps the first decision time.
        val confirmation = previous == choice && confirmed &&
            !original.optBoolean("platformConfirmed")
        if (previous !in setOf("offered", "selected") &&
            !rejectedRecovery && !confirmation
        ) return null
        // A repeated selection is no state change; the capped transition history lists real
        // changes only.
        if (previous == "selected" && choice == "selected") return null
        val updated = JSONObject(original.toString()).put("choice", choice)
            .also { if (!confirmation) it.put("decidedAt", now) }
            .put("platformConfirmed", confirmed)
            .put(
                "evidence", when {
                    // Confirmation evidence takes priority over any evidence that was passed in.
                    confirmed -> "explicit_platform_confirmation"
                    else -> evidence ?: "explicit_accessibility_click"
                }
            )
        return updated.annotate(original, choice, now, updated.getString("evidence"))
    }

    private fun JSONObject.annotate(
        original: JSONObject,
        state: String,
        now: Long,
        evidence: String
    ): JSONObject {
        val transitions = JSONArray()
        original.optJSONArray("lifecycleTransitions")?.let { previous ->
            for (index in maxOf(0, previous.length() - 15) until previous.length()) {
                transitions.put(previous.get(index))
            }
        }
        transitions.put(
            JSONObject()
                .put("from", OfferOutcomeRules.state(original))
                .put("to", state)
                .put("at", now)
                .put("evidence", evidence)
        )
        return put("lifecycleVersion", 1)
            .put("lifecycleState", state)
            .put("lifecycleAt", now)
            .put("lifecycleEvidence", evidence)
            .put("lifecycleTransitions", transitions)
    }
}
