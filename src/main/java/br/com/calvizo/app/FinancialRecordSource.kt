/*
 * Two sources a financial record can come from: stored record or offer snapshot.
 */
package br.com.calvizo.app

enum class FinancialRecordSource {
    FINANCIAL_RECORD,
    OFFER_SNAPSHOT,
}
