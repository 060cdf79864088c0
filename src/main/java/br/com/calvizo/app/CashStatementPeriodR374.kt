/*
 * Lists the periods that a cash statement can cover.
 */
package br.com.calvizo.app

enum class CashStatementPeriodR374 {
    DAY, RANGE, MONTH, SEMESTER, YEAR
}
