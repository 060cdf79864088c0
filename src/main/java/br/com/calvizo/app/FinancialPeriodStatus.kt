/*
 * Lists the status values a financial period entry can take.
 */
package br.com.calvizo.app

enum class FinancialPeriodStatus {
    ACCEPTED_PENDING,
    COMPLETED,
    DECLINED,
    SELECTED,
    OBSERVED
}
