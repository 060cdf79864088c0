/*
 * Holds an id's count over a date span whose end date is included, optionally for one provider.
 */
package br.com.calvizo.app

import java.time.LocalDate

data class ReportQuantityEvidenceR363(
    val id: String,
    val from: LocalDate,
    val untilInclusive: LocalDate,
    val count: Int,
    val provider: String? = null
)
