/*
 * Enumerates the ride-selection options passed to the report's detail sheet.
 */
package br.com.calvizo.app

enum class FinancialReportFilter { ALL, ACCEPTED, DECLINED, COMPLETED, UNRESOLVED }
