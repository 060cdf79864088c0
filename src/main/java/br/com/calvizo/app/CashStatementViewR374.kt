/*
 * Groups statement rows for a period with nullable totals, a completeness flag and notes.
 */
package br.com.calvizo.app

data class CashStatementViewR374(
    val range: FinancialPeriodRange,
    val rows: List<CashStatementRowR374>,
    val incomeCents: Long?,
    val expenseCents: Long?,
    val balanceCents: Long?,
    val complete: Boolean,
    val notes: List<String>
)
