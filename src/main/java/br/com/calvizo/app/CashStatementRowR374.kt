/*
 * One statement row with its date and amounts in cents, which may be absent.
 */
package br.com.calvizo.app

import java.time.LocalDate

data class CashStatementRowR374(
    val id: String,
    val paidAt: Long,
    val date: LocalDate,
    val description: String,
    val detail: String,
    val provider: String,
    val signedCents: Long?,
    val balanceCents: Long?
)
