/*
 * Value-compared request made of a period, two dates and a revision.
 */
package br.com.calvizo.app

import java.time.LocalDate

internal data class StatementQueryR374(
    val period: CashStatementPeriodR374,
    val anchor: LocalDate,
    val end: LocalDate,
    val revision: Int
)
