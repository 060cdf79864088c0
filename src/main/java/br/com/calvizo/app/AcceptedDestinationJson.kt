/*
 * Converts stored JSON rows into AcceptedDestinationRules decisions and back. decision reads one
 * row, taking the nested acceptedDestination proof only from schema 3 rows whose proof has version
 * 1. latest decodes a whole array and passes every decision to AcceptedDestinationRules.latest.
 * attach writes a proof into a copy of a row when the rules accept it. All numeric fields go
 * through optLongValue.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

object AcceptedDestinationJson {
  fun decision(row: JSONObject): AcceptedDestinationRules.Decision? {
    // A row without an integral offerToken or a string package cannot be identified, so it yields
    // null, and latest then rejects the whole array.
    val offer = row.optLongValue("offerToken") ?: return null
    val provider = row.opt("package") as? String ?: return null
    val destination = row.optJSONObject("acceptedDestination")
            ?.takeIf { row.optLongValue("schemaVersion") == 3L }
            ?.takeIf { it.optLongValue("version") == 1L }
            ?.let { value ->
              runCatching {
                AcceptedDestinationRules.Proof(
                        ownerScope = value.getString("ownerScope"),
                        provider = value.getString("provider"),
                        offerToken = value.optLongValue("offerToken") ?: error("identity"),
                        observedAt = value.optLongValue("observedAt") ?: error("time"),
                        destination = value.getString("destination"),
                        source = value.getString("source"),
                )
              }.getOrNull()
            }

    return AcceptedDestinationRules.Decision(
            provider = provider,
            offerToken = offer,
            eventAt = row.optLongValue("eventAt"),
            decidedAt = row.optLongValue("decidedAt"),
            choice = row.optString("choice"),
            evidence = row.optString("evidence"),
            platformConfirmed = row.opt("platformConfirmed") == true,
            driverConfirmed = row.opt("driverConfirmed") == true,
            lifecycleState = row.optString("lifecycleState", row.optString("choice")),
            lifecycleEvidence = row.optString("lifecycleEvidence"),
            proof = destination,
    )
  }

  fun latest(serialized: String, owner: String?, now: Long): AcceptedDestinationRules.Destination? =
          runCatching {
            val rows = JSONArray(serialized)
            val decisions =
                    (0 until rows.length()).map { index ->
                      decision(rows.getJSONObject(index)) ?: error("unidentified row")
                    }
            AcceptedDestinationRules.latest(owner, decisions, now)
          }.getOrNull()

  fun attach(
          row: JSONObject,
          owner: String?,
          proof: AcceptedDestinationRules.Proof?,
  ): JSONObject {
    if (row.optLongValue("schemaVersion") != 3L) return row
    val decision = decision(row) ?: return row
    // The row comes back unchanged when it already carries a proof, no proof is given, or the
    // rules reject the decision or the proof.
    if (row.has("acceptedDestination") ||
            proof == null ||
            !AcceptedDestinationRules.explicitlyAccepted(decision) ||
            !AcceptedDestinationRules.proofMatches(owner, decision, proof)) {
      return row
    }
    // Re-parsing the string makes a copy, so the caller's row is not modified; version 1 matches
    // what decision reads back.
    return JSONObject(row.toString()).put(
            "acceptedDestination",
            JSONObject()
                    .put("version", 1)
                    .put("ownerScope", proof.ownerScope)
                    .put("provider", proof.provider)
                    .put("offerToken", proof.offerToken)
                    .put("observedAt", proof.observedAt)
                    .put("source", proof.source)
                    .put("destination", proof.destination),
    )
  }

  /**
   * Int and Long values widen to Long; anything else, such as 3.0 or "3", reads as absent.
   */
  private fun JSONObject.optLongValue(key: String): Long? =
          when (val value = opt(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
          }
}
