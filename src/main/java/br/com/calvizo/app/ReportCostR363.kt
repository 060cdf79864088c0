/*
 * Holds one cost entry as an immutable value, with the amount in cents and the timestamps as
 * nullable Long values.
 */
package br.com.calvizo.app

import java.time.LocalDate

/**
 * Only id and provider must be non-null, and amountCents and incurredAt must be passed even when
 * null.
 */
data class ReportCostR363(
    val id: String,
    val provider: String,
    val amountCents: Long?,
    val incurredAt: Long?,
    val paidAt: Long? = null,
    val category: String = "other",
    val reserve: Boolean = false,
    val coverageKey: String? = null,
    val serviceId: String? = null,
    val source: String = "",
    val allocationMethod: String? = null,
    val allocationStart: LocalDate? = null,
    val allocationEndInclusive: LocalDate? = null,
)
