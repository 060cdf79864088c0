/*
 * Pairs two optional epoch timestamps, a completion time and an acceptance time.
 */
package br.com.calvizo.app

data class FinancialHistoryRemovalDates(val completedAt: Long?, val acceptedAt: Long?)
