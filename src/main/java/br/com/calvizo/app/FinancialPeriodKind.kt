/*
 * Enumerates three period kinds: day, week and month.
 */
package br.com.calvizo.app

enum class FinancialPeriodKind { DAY, WEEK, MONTH }
