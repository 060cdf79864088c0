/*
 * Derives an offer's state from the choice and evidence fields of a JSON row. outcome maps
 * evidence codes to outcomes. choice turns an unconfirmed rejection that carries such evidence
 * back into "offered". state combines both, and terminal and label interpret the resulting state.
 */
package br.com.calvizo.app

import org.json.JSONObject

object OfferOutcomeRules {
    fun outcome(evidence: String?): String? =
        when (evidence) {
            "explicit_offer_expiration" -> "expired"
            "explicit_offer_cancellation" -> "cancelled"
            "offer_replaced_without_acceptance" -> "replaced"
            "offer_ended_without_acceptance" -> "undecided"
            else -> null
        }

    fun choice(row: JSONObject): String {
        val raw = row.optString("choice")
        // Missing confirmation flags read as false. So "rejected" with evidence
        // "explicit_offer_expiration" and no confirmations yields "offered".
        return if (raw == "rejected" && !row.optBoolean("driverConfirmed") &&
            !row.optBoolean("platformConfirmed") && outcome(row.optString("evidence")) != null
        ) {
            "offered"
        } else {
            raw
        }
    }

    /**
     * Priority order: an accepted offer with lifecycle cancellation is "cancelled"; accepted or
     * rejected are returned as they are; otherwise the lifecycleEvidence outcome wins, then the
     * evidence outcome, then the normalized choice. Example: an unconfirmed rejection with
     * evidence "offer_replaced_without_acceptance" becomes "replaced".
     */
    fun state(row: JSONObject): String? {
        val normalizedChoice = choice(row)
        if (normalizedChoice == "accepted" &&
            row.optString("lifecycleEvidence") == "explicit_offer_cancellation"
        ) {
            return "cancelled"
        }
        if (normalizedChoice in setOf("accepted", "rejected")) return normalizedChoice

        return outcome(row.optString("lifecycleEvidence"))
            ?: outcome(row.optString("evidence"))
            ?: normalizedChoice
    }

    /**
     * Only expired and cancelled are terminal. "replaced", "undecided" and null are not.
     */
    fun terminal(state: String?): Boolean = state in setOf("expired", "cancelled")

    /**
     * Returns null for any state without a label, including "undecided".
     */
    fun label(state: String, en: Boolean = false): String? =
        when (state) {
            "expired" -> if (en) "Expired offer" else "Oferta expirada"
            "replaced" -> if (en) "Replaced offer" else "Oferta substituída"
            "cancelled" -> if (en) "Cancellation confirmed" else "Cancelamento confirmado"
            else -> null
        }
}
