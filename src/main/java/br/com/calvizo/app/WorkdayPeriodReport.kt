/*
 * Bundles per-day profitability rows with a total row; the zone defaults to the system zone.
 */
package br.com.calvizo.app

import java.time.ZoneId

data class WorkdayPeriodReport(val days: List<WorkdayProfitabilityRow>, val total: WorkdayProfitabilityRow, val journalUnavailable: Boolean = false, val zone: ZoneId = ZoneId.systemDefault())
