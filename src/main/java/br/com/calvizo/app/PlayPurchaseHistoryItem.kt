/*
 * Holds one purchase-history record: id, plan, state, timestamps kept as strings, verification and
 * access flags, and optional amounts in cents, which default to null, with reconciliation
 * defaulting to false.
 */
package br.com.calvizo.app

data class PlayPurchaseHistoryItem(
    val id: String,
    val userId: String?,
    val plan: String?,
    val state: String,
    val createdAt: String?,
    val startsAt: String?,
    val expiresAt: String?,
    val reference: String?,
    val verified: Boolean,
    val accessActive: Boolean,
    val lastVerifiedAt: String?,
    val testPurchase: Boolean?,
    val environment: String?,
    val amountCents: Long? = null,
    val currency: String? = null,
    val feeCents: Long? = null,
    val netCents: Long? = null,
    val financialReconciled: Boolean = false
)
