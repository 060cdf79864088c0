package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Action labels that the driver confirmed as acceptances ("validatedActionAlias" on confirmed
 * accepted rows) and the offer figures kept as local examples ("localExample").
 */
object OfferValidatedLearningR335 {
    data class Summary(val cards: Int, val validatedEvents: Int, val activeAliases: Int = 0, val candidateAliases: Int = 0)

    /** A short, letters-only label (no figures, so no fare or address), normalized; else null. */
    fun safeAlias(label: String): String? {
        val plain = Normalizer.normalize(label, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT).trim().replace(Regex("\\s+"), " ")
        return plain.takeIf { it.length in 2..32 && Regex("[a-z ]+").matches(it) }
    }

    /** The choice learned for this label in this package: only confirmed acceptances count. */
    fun lookup(rows: JSONArray, pkg: String, label: String): String? {
        val alias = safeAlias(label) ?: return null
        val learned = (0 until rows.length()).mapNotNull(rows::optJSONObject).any {
            it.optString("package") == pkg && it.optString("choice") == "accepted" &&
                it.optString("validatedActionAlias") == alias
        }
        return if (learned) "accepted" else null
    }

    /** The offer's figures for the two driver apps; other packages keep no example. */
    fun example(pkg: String, offer: ExtractedOffer): JSONObject? {
        if (pkg !in AutomaticOfferRules.packages) return null
        return JSONObject().put("fare", offer.fare).put("pickupKm", offer.pickupKm).put("pickupMin", offer.pickupMin)
            .put("rideKm", offer.rideKm).put("rideMin", offer.rideMin)
    }

    /**
     * Rows that carry a local example, and confirmed acceptances with a validated label; a label is
     * an active pattern once an accepted row carries it (what lookup answers), a candidate while
     * only other rows do.
     */
    fun summary(decisions: JSONArray): Summary {
        val rows = (0 until decisions.length()).mapNotNull(decisions::optJSONObject)
        val labelled = rows.filter { it.has("validatedActionAlias") }
        val active = labelled.filter { it.optString("choice") == "accepted" }.map { it.optString("package") to it.optString("validatedActionAlias") }.toSet()
        val candidates = labelled.map { it.optString("package") to it.optString("validatedActionAlias") }.toSet() - active
        return Summary(rows.count { it.has("localExample") }, labelled.size, active.size, candidates.size)
    }
}
