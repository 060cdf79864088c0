/*
 * Holds one payment's details as read from a row; money fields are cents and timestamps stay
 * unparsed strings.
 */
package br.com.calvizo.app

data class PaymentDetailRecord(
    val id: String,
    val plan: String,
    val environment: String,
    val status: String,
    val amountCents: Long?,
    val paidCents: Long?,
    val refundedCents: Long?,
    val createdAt: String?,
    val updatedAt: String?,
    val startsAt: String?,
    val endsAt: String?,
    val revokedAt: String?,
    val accessStatus: String
)
