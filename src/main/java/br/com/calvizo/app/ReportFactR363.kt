/*
 * Holds one report fact as an immutable value, with its amounts in cents.
 */
package br.com.calvizo.app

/**
 * Fee and cost default to null when not given, and costEstimated defaults to true.
 */
data class ReportFactR363(
    val serviceId: String,
    val sourceFingerprint: String,
    val actualServiceAt: Long,
    val serviceAmountCents: Long,
    val base: ReportMoneyBaseR363,
    val feeCents: Long? = null,
    val costCents: Long? = null,
    val costEstimated: Boolean = true,
    val confirmedAt: Long,
    val operationId: String
)
