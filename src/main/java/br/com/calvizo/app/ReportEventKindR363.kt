/*
 * Fixed set of event categories a report distinguishes.
 */
package br.com.calvizo.app

enum class ReportEventKindR363 { SERVICE, FEE, RECEIPT, REVENUE_REFUND, EXPENSE, EXPENSE_REFUND, RESERVE, CAPITAL_IN, LOAN_PRINCIPAL, OWN_TRANSFER, UNCLASSIFIED_INCOME }
