/*
 * Turns a selected payment id into a PaymentDetailRecord by finding its JSON row and checking
 * ownership, audience and known values. Any failed check yields null rather than a partial record.
 */
package br.com.calvizo.app

import org.json.JSONObject

object PaymentDetailRules {
    fun read(
        selection: PaymentDetailSelection?,
        owner: String?,
        rows: List<JSONObject>,
        administrator: Boolean
    ): PaymentDetailRecord? {
        // The selection must belong to the same non-blank owner that is asking, so a selection
        // left from another owner returns null.
        if (selection == null || owner.isNullOrBlank() || selection.owner != owner || !PaymentRules.validRequest(selection.id)) return null
        // Zero matching rows and a duplicated id both give null, since singleOrNull accepts
        // exactly one match.
        val row = rows.singleOrNull { it.optString("id") == selection.id } ?: return null
        val environment = row.optString("environment")
        if (!PaymentAudienceRules.visible(environment, administrator) || !PaymentRules.knownEnvironment(environment)) return null
        if (!PaymentRules.knownProvider(row.optString("provider"))) return null
        // Cents fields become null when missing, non-numeric or negative. Text timestamps become
        // null when blank or the literal string null, which optString returns for a JSON null.
        return PaymentDetailRecord(
            id = selection.id,
            plan = row.optString("plan"),
            environment = environment,
            status = row.optString("status"),
            amountCents = row.opt("amount_cents")?.toString()?.toLongOrNull()?.takeIf { it >= 0 },
            paidCents = row.opt("paid_cents")?.toString()?.toLongOrNull()?.takeIf { it >= 0 },
            refundedCents = row.opt("refunded_cents")?.toString()?.toLongOrNull()?.takeIf { it >= 0 },
            createdAt = row.optString("created_at").takeIf { it.isNotBlank() && it != "null" },
            updatedAt = row.optString("updated_at").takeIf { it.isNotBlank() && it != "null" },
            startsAt = row.optString("starts_at").takeIf { it.isNotBlank() && it != "null" },
            endsAt = row.optString("ends_at").takeIf { it.isNotBlank() && it != "null" },
            revokedAt = row.optString("revoked_at").takeIf { it.isNotBlank() && it != "null" },
            accessStatus = row.optString("access_status")
        )
    }
}
