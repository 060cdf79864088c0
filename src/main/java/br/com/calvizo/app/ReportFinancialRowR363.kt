/*
 * Holds one financial report row: an event of a given kind from a source and provider, with
 * optional timestamps, cent amounts, flags and notes; only identity, source, provider, event and
 * estimated are non-nullable.
 */
package br.com.calvizo.app

/**
 * consideredCents takes amountCents only at construction, so copy(amountCents = 500) keeps the old
 * consideredCents unless it is passed too.
 */
data class ReportFinancialRowR363(
    val identity: String,
    val source: String,
    val provider: String,
    val event: ReportEventKindR363,
    val serviceAt: Long? = null,
    val paidAt: Long? = null,
    val incurredAt: Long? = null,
    val dueAt: Long? = null,
    val amountCents: Long? = null,
    val grossCents: Long? = null,
    val feeCents: Long? = null,
    val netCents: Long? = null,
    val serviceId: String? = null,
    val category: String? = null,
    val estimated: Boolean = false,
    val affectsRevenue: Boolean? = null,
    // por padrão, igual a amountCents
    val consideredCents: Long? = amountCents,
    val calculationNote: String? = null,
    val coverageKey: String? = null,
    val affectsCash: Boolean? = null
)
