/*
 * Two dates a financial report can be based on: acceptance or completion.
 */
package br.com.calvizo.app

enum class FinancialReportBasis {
    ACCEPTANCE_DATE,
    COMPLETION_DATE,
}
