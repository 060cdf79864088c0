/*
 * Holds one report service record as an immutable value, with its provider, timing, amounts in
 * cents tagged with a money base, distance, minutes, confirmation and provenance fields.
 */
package br.com.calvizo.app

import java.math.BigDecimal

/**
 * Only id, provider, serviceAt and amountCents must be passed, and the last two may be null; when
 * omitted, base is UNKNOWN, rideCount is 1 and costIsEstimate is true.
 */
data class ReportServiceR363(
    val id: String,
    val provider: String,
    val serviceAt: Long?,
    val amountCents: Long?,
    val base: ReportMoneyBaseR363 = ReportMoneyBaseR363.UNKNOWN,
    val feeCents: Long? = null,
    val grossCents: Long? = null,
    val operatingCostCents: Long? = null,
    val km: BigDecimal? = null,
    val minutes: Long? = null,
    val confirmed: Boolean = false,
    val source: String = "",
    val zoneId: String? = null,
    val dueAt: Long? = null,
    val costCoverageKey: String? = null,
    val rideCount: Int = 1,
    val costIsEstimate: Boolean = true,
    val feeId: String? = null,
    val feeAt: Long? = null,
    val sourceFingerprint: String? = null,
    val factsConfirmedAt: Long? = null
)
