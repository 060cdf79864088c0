/*
 * Decides whether a user's registration legal acceptance is confirmed, and sends users with
 * pending acceptance to the registration terms page.
 */
package br.com.calvizo.app

object RegistrationAcceptanceRules {
    fun pendingKey(owner: String?): String? = owner?.takeIf(LegalReceiptRules::uuid)
        ?.lowercase()?.let { "registration_legal_pending_v1_$it" }

    fun confirmed(snapshot: LegalSnapshot?, expectedOwner: String?): Boolean {
        if (snapshot == null) return false
        // The owner must pass LegalReceiptRules.uuid and equal the snapshot owner exactly, case
        // included.
        if (pendingKey(expectedOwner) == null || snapshot.owner != expectedOwner) return false
        val bundle = snapshot.bundle ?: return false
        if (!bundle.accepted) return false
        return snapshot.receipts.any { LegalReceiptRules.matches(it, bundle) }
    }

    /**
     * While acceptance is pending for a valid owner, any page outside this set is redirected to
     * termos_cadastro.
     */
    fun destination(owner: String?, pending: Boolean, page: String): String =
        if (pending && pendingKey(owner) != null && page !in setOf(
                "conta", "cadastro", "excluir_conta", "cancelamento", "suporte", "termos_cadastro"
            )
        ) "termos_cadastro" else page
}
