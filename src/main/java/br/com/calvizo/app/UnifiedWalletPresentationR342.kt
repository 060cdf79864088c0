/*
 * Joins a financial period report with decision history into one wallet row per identity, sums the
 * offered amounts of accepted rows, and filters rows by status and package. build groups
 * unadjusted details and refund originals by identity, matches each group to its newest decisions
 * under an "offer:" canonical key, and flags source conflicts, validated receipts, pending
 * completions and unconfirmable receipts. offeredAcceptedAmount reads rows produced by build and
 * returns null unless every accepted identity has exactly one conflict-free row with a valid
 * offered amount.
 */
package br.com.calvizo.app

import java.math.BigDecimal

object UnifiedWalletPresentationR342 {
    /**
     * Blank text and the literal text "null" both count as no id.
     */
    private fun validId(value: String?): String? = value?.takeIf { it.isNotBlank() && it != "null" }
    /**
     * NaN, infinite and negative amounts become null.
     */
    private fun money(value: Double?): Double? = value?.takeIf { it.isFinite() && it >= 0.0 }
    /**
     * Zero and negative timestamps count as missing.
     */
    private fun stamp(value: Long?): Long? = value?.takeIf { it > 0L }

    fun offeredAcceptedAmount(
        report: FinancialPeriodReport,
        rows: List<UnifiedWalletRowR342>
    ): Double? {
        // With partial choice history the total is unknown, so null is returned rather than an
        // understated sum.
        if (report.choiceHistoryPartial) return null
        val byIdentity = rows.groupBy { it.identity }
        // Each accepted identity is counted once, and the inner returns exit the whole function,
        // so one missing, duplicated, conflicting or unpriced row voids the total.
        val amounts = report.acceptedRows.map { it.identity }.distinct().map { identity ->
            val row = byIdentity[identity].orEmpty().distinct().singleOrNull()
                ?: return null
            if (row.sourceConflict) return null
            row.offeredAmount?.let(::money) ?: return null
        }
        // BigDecimal.valueOf uses each Double's shortest decimal form, so 0.1 plus 0.2 sums to
        // exactly 0.3 before conversion; a non-finite result yields null.
        return amounts.fold(BigDecimal.ZERO) { total, amount ->
            total.add(BigDecimal.valueOf(amount))
        }.toDouble().takeIf { it.isFinite() }
    }

    fun build(
        report: FinancialPeriodReport,
        decisions: List<DecisionHistoryEntry>
    ): List<UnifiedWalletRowR342> {
        val links = FinancialIdentityRules.links(
            decisions.map { it.id to validId(it.accountingId) }
        )
        // Per id, only entries sharing the newest stamp survive (decidedAt, else eventAt, else 0):
        // stamps 5 and 9 keep only the 9 entry, while two distinct entries at 9 both stay and
        // later count as a conflict.
        val decisionsById = decisions
            .filter { validId(it.id) != null }
            .groupBy { it.id }
            .mapValues { entry ->
                val newest = entry.value.maxOf { stamp(it.decidedAt) ?: stamp(it.eventAt) ?: 0L }
                entry.value
                    .filter { (stamp(it.decidedAt) ?: stamp(it.eventAt) ?: 0L) == newest }
                    .distinct()
            }
        // The key takes the same "offer:" form as report identities, so decisions linked to one
        // canonical id meet their detail rows.
        val decisionsByCanonical = decisionsById.values.flatten().groupBy {
            "offer:${links.canonical(it.id)}"
        }
        // Each refund completion contributes its original row, one per identity, so refunded items
        // still get a wallet row and count as received.
        val completionRows = report.completedRows
            .filter { it.adjustmentKind == "refund" }
            .mapNotNull { it.refundOriginal }
            .distinctBy { it.identity }
        val completionIdentities = completionRows.map { it.identity }.toSet()
        // Details carrying any adjustment kind are left out; only unadjusted details and refund
        // originals become rows.
        val rows = (
            report.details.filter { it.adjustmentKind == null } + completionRows
            ).distinct()

        val statusByIdentity = mapOf(
            UnifiedWalletFilterR342.ACCEPTED to report.acceptedRows.map { it.identity }.toSet(),
            UnifiedWalletFilterR342.DECLINED to report.declinedRows.map { it.identity }.toSet(),
            UnifiedWalletFilterR342.EXPIRED to report.expiredRows.map { it.identity }.toSet(),
            UnifiedWalletFilterR342.CANCELLED to report.cancelledRows.map { it.identity }.toSet(),
            UnifiedWalletFilterR342.UNRESOLVED to report.unresolvedRows.map { it.identity }.toSet(),
            UnifiedWalletFilterR342.RECEIVED to
                (report.completedRows.filter { it.adjustmentKind == null }
                    .map { it.identity }.toSet() + completionIdentities),
        )
        val pendingIdentities = report.pendingCompletionRows.map { it.identity }.toSet()

        val completionsByIdentity = (report.completedRows
            .filter { it.adjustmentKind == null } + completionRows)
            .distinct()
            .groupBy { it.identity }
        // Partial financial history or any duplicate financial row withholds every received amount
        // in the build.
        val completionBaseUnavailable = report.financialHistoryPartial ||
            report.duplicateFinancialRows > 0

        return rows.groupBy { it.identity }.map { (identity, details) ->
            val detail = details.first()
            // Private identities skip decision matching, so they never get a snapshot decision or
            // offered amount.
            val direct = identity.startsWith("private:") ||
                detail.packageName == "drivemax.private"
            val matchedDecisions = if (direct) {
                emptyList()
            } else {
                decisionsByCanonical[identity].orEmpty()
            }
            val offerId = identity.removePrefix("offer:")
            val identityValues = listOfNotNull(
                validId(detail.decisionId), validId(detail.offerId), offerId
            )
            val canonicalAmbiguity = identityValues.any { links.ambiguous.contains(it) }
            val accepted = matchedDecisions.distinct().singleOrNull()
            // A single matched decision conflicts when the detail names another decision id,
            // package or offer time; null detail fields are not compared.
            val directConflict = accepted != null && (
                detail.decisionId?.let { it != accepted.id } == true ||
                    detail.packageName?.let { it != accepted.packageName } == true ||
                    detail.offeredAt?.let { accepted.eventAt != it } == true
                )
            val authenticatedIdentity = details.distinct().size == 1
            val completionRowsForIdentity = completionsByIdentity[identity].orEmpty().distinct()
            val sourceConflict = !authenticatedIdentity ||
                (
                    completionRowsForIdentity.size > 1 ||
                        canonicalAmbiguity ||
                        matchedDecisions.distinct().size > 1 ||
                        directConflict
                    )
            val acceptedForCard = accepted?.takeIf { !sourceConflict && !direct }
            // A receipt needs exactly one completion row, a full history, a single detail, a
            // completed financial record, and a completion time in range or a refund origin.
            val completion = completionRowsForIdentity.singleOrNull()
                ?.takeIf {
                    !completionBaseUnavailable && authenticatedIdentity &&
                        it.completed &&
                        it.source == FinancialRecordSource.FINANCIAL_RECORD &&
                        (report.range.contains(it.completedAt) ||
                            completionIdentities.contains(identity))
                }
            // The net received amount is preferred, with the fare as fallback.
            val receivedAmount = completion?.netReceivedAmount ?: completion?.fare
            val amount = receivedAmount?.let(::money)
            val completionStamp = if (
                completion != null && amount != null
            ) {
                completion.completedAt?.let(::stamp)
            } else {
                null
            }
            // A completed detail is flagged when it has no valid completion time, or when a
            // receipt was expected (completion rows exist or the detail completed in range) yet
            // none was validated.
            val completionContradiction = detail.completed &&
                (
                    stamp(detail.completedAt) == null ||
                        (
                            (
                                completionRowsForIdentity.isNotEmpty() ||
                                    report.range.contains(detail.completedAt)
                                ) &&
                                completionStamp == null
                            )
                    )
            UnifiedWalletRowR342(
                identity = identity,
                detail = detail,
                snapshotDecision = acceptedForCard,
                offeredAmount = acceptedForCard?.fare?.let(::money),
                receivedAmount = if (completionStamp != null) amount else null,
                receivedAt = completionStamp,
                filters = statusByIdentity.filterValues { identity in it }.keys +
                    UnifiedWalletFilterR342.ALL,
                sourceConflict = sourceConflict,
                pendingCompletion = pendingIdentities.contains(identity) &&
                    !sourceConflict && completionStamp == null,
                receiptUnavailable = completionContradiction,
            )
        }
    }

    fun filter(
        rows: List<UnifiedWalletRowR342>,
        status: UnifiedWalletFilterR342 = UnifiedWalletFilterR342.ALL,
        packageName: String? = null
    ): List<UnifiedWalletRowR342> = rows.filter {
        status in it.filters && (packageName == null || it.detail.packageName == packageName)
    }
}
