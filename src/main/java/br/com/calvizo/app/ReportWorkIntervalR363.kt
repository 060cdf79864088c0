/*
 * Holds one work interval with nullable times, active duration, distance and cost in cents.
 */
package br.com.calvizo.app

import java.math.BigDecimal

data class ReportWorkIntervalR363(
    val id: String,
    val start: Long?,
    val end: Long?,
    val activeMillis: Long?,
    val km: BigDecimal?,
    val costCents: Long?,
    val provider: String? = null,
    val zoneId: String? = null
)
