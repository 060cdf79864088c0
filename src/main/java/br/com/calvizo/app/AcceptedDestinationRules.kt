/*
 * Finds the most recent explicitly accepted offer for an owner and returns its destination, or
 * null if any check fails. latest filters Decision rows through explicitlyAccepted and validates
 * their timestamps. It then keeps rows inside the retention window and requires a single newest
 * winner. Finally it checks, through proofMatches and address, that the winner's Proof matches the
 * hashed owner, provider, token and observation time. Owners are compared only as the SHA-256 hex
 * digest from ownerScope.
 */
package br.com.calvizo.app

import java.security.MessageDigest

object AcceptedDestinationRules {
    /**
     * Thirty days, which is 2,592,000,000 ms.
     */
    const val RETENTION_MS = 30L * 24L * 60L * 60_000L
    const val OBSERVATION_TTL_MS = 120_000L
    val providers = setOf("com.ubercab.driver", "com.app99.driver")

    data class Decision(val provider: String, val offerToken: Long, val eventAt: Long?, val decidedAt: Long?, val choice: String, val evidence: String, val platformConfirmed: Boolean = false, val driverConfirmed: Boolean = false, val lifecycleState: String = choice, val lifecycleEvidence: String = "", val proof: Proof?=null)
    data class Proof(val ownerScope: String, val provider: String, val offerToken: Long, val observedAt: Long, val destination: String, val source: String = "original_observation")
    data class Destination(val destination: String, val provider: String, val acceptedAt: Long, val observedAt: Long, val offerToken: Long, val provenance: String)

    /**
     * Null or blank owners give null; otherwise the result is the 64 lowercase hex characters of
     * the SHA-256 digest of the UTF-8 bytes.
     */
    fun ownerScope(owner: String?): String? = owner.takeUnless { it.isNullOrBlank() }?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b.toInt() and 255) } }

    // Rejects truncated text, control/format characters and placeholder values
    fun address(value: String?): String? {
        if (value == null || value.length > 1000 || value.contains("…") || value.contains("...") || value.any { it.isISOControl() && it !in "\n\r\t" || Character.getType(it) == Character.FORMAT.toInt() }) return null
        // Whitespace runs collapse, so "Rua  A\n1" becomes "Rua A 1"; the placeholder check below
        // ignores case.
        val clean = value.trim().replace(Regex("\\s+"), " ")
        return clean.takeIf { it.isNotBlank() && it.lowercase() !in setOf("-", "—", "null", "n/a", "indisponível", "destino indisponível", "não informado", "não informado na oferta", "destino", "destination", "unknown", "unavailable", "not reported in the offer") }
    }
    /**
     * Each evidence kind needs its matching confirmation flag, except accessibility clicks, which
     * count on their own.
     */
    fun explicitlyAccepted(row: Decision) = row.choice == "accepted" && when (row.evidence) {
        "driver_manual_acceptance" -> row.driverConfirmed
        "explicit_accessibility_click" -> true
        "explicit_platform_confirmation" -> row.platformConfirmed
        else -> false
    }
    fun proofMatches(owner: String?, row: Decision, proof: Proof) =
        ownerScope(owner) == proof.ownerScope && row.provider in providers && proof.provider == row.provider &&
            row.offerToken > 0 && proof.offerToken == row.offerToken && row.eventAt?.takeIf { it > 0 } != null &&
            proof.observedAt == row.eventAt && proof.source == "original_observation" && address(proof.destination) == proof.destination

    fun latest(owner: String?, rows: List<Decision>, now: Long): Destination? {
        if (ownerScope(owner) == null || now <= 0) return null
        val accepted = rows.filter(::explicitlyAccepted)
        // One malformed accepted row voids the whole result, not just that row.
        if (accepted.any { it.eventAt == null || it.decidedAt == null || it.eventAt <= 0 || it.decidedAt < it.eventAt || it.decidedAt > now }) return null
        // The comparison is strict, so a row whose eventAt is exactly now minus 30 days is
        // dropped.
        val retained = accepted.filter { now - it.eventAt!! < RETENTION_MS }
        val last = retained.maxOfOrNull { it.decidedAt!! } ?: return null
        // Two rows sharing the newest decidedAt make the winner ambiguous, so the result is null.
        val winner = retained.filter { it.decidedAt == last }.singleOrNull() ?: return null
        // Counts across all rows, not only accepted ones, so any duplicate provider and token pair
        // rejects the result.
        if (rows.count { it.provider == winner.provider && it.offerToken == winner.offerToken } != 1) return null
        if (winner.lifecycleState in setOf("cancelled", "expired", "rejected") || winner.lifecycleEvidence in setOf("explicit_offer_cancellation", "explicit_offer_expiration")) return null
        val proof = winner.proof ?: return null
        if (!proofMatches(owner, winner, proof)) return null
        return Destination(proof.destination, winner.provider, winner.decidedAt!!, proof.observedAt, winner.offerToken, proof.source)
    }
}
