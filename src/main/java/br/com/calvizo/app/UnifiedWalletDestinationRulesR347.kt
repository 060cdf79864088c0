/*
 * Resolves the one destination address for a wallet row's offer decision, or returns null. The row
 * must still match the live decision history, its links and its identity. A durable recorded
 * acceptance whose proof matches the owner wins first. Otherwise a complete capture snapshot is
 * used, and all of its matching rows must agree on a single address.
 */
package br.com.calvizo.app

import java.security.NoSuchAlgorithmException

object UnifiedWalletDestinationRulesR347 {
    @Throws(NoSuchAlgorithmException::class)
    fun resolve(
        owner: String?,
        row: UnifiedWalletRowR342,
        current: List<DecisionHistoryEntry>,
        recorded: AcceptedDestinationRules.Decision?,
        captures: OfferCaptureCatalogueStore.Snapshot,
    ): String? {
        val scope = AcceptedDestinationRules.ownerScope(owner) ?: return null
        val source = row.snapshotDecision ?: return null
        if (row.sourceConflict || source.packageName !in AcceptedDestinationRules.providers) {
            return null
        }
        // singleOrNull gives null when the id is missing or repeated, so a duplicated id in
        // history also rejects the row.
        val live = current.singleOrNull { it.id == source.id }
        if (
            live != source || row.detail.decisionId != source.id ||
            row.detail.packageName != source.packageName ||
            row.detail.offeredAt != source.eventAt
        ) {
            return null
        }
        val links = FinancialIdentityRules.links(
            current.map { it.id to it.accountingId },
        )
        // The identity must be "offer:" plus the canonical linked id, and an ambiguous source id
        // gives no answer.
        if (source.id in links.ambiguous || row.identity != "offer:${links.canonical(source.id)}") {
            return null
        }
        // The recorded decision counts only when its provider, its provider:token id and both
        // timestamps equal the source entry's, and it was explicitly accepted.
        val durable = recorded?.takeIf {
            it.provider == source.packageName &&
                "${it.provider}:${it.offerToken}" == source.id &&
                it.eventAt == source.eventAt &&
                it.decidedAt == source.decidedAt &&
                AcceptedDestinationRules.explicitlyAccepted(it)
        }
        val proof = durable?.proof
        if (
            durable != null && proof != null &&
            AcceptedDestinationRules.proofMatches(owner, durable, proof)
        ) {
            return proof.destination
        }
        // A partial snapshot returns null instead of guessing from incomplete rows.
        val eligible = captures.takeIf { !it.partial }
            ?.rows?.filterNotNull()
            ?.filter { record ->
                record.ownerScope == scope &&
                    record.pkg == source.packageName &&
                    record.decisionId?.let { id ->
                        id !in links.ambiguous && links.canonical(id) == links.canonical(source.id)
                    } == true
            } ?: return null
        // Every candidate must be a valid capture keyed by its own provider token.
        if (eligible.isEmpty() || !eligible.all { OfferCaptureGroupingRules.valid(it) && it.decisionId == it.pkg + ":" + it.token }) {
            return null
        }
        // If address yields null for any candidate, the whole lookup returns null through a
        // non-local return.
        val destinations = eligible.map { record ->
            AcceptedDestinationRules.address(record.content?.destinationAddress) ?: return null
        }
        // Captures that give different addresses produce null, and identical addresses collapse to
        // one.
        return destinations.distinct().singleOrNull()
    }
}
