/*
 * Requests a single-month report by passing the date's month as both range bounds.
 */
package br.com.calvizo.app

import java.time.LocalDate
import org.json.JSONObject

internal suspend fun fetchOverviewReport(api: AdminRepository, overviewDate: LocalDate): JSONObject = api.report(overviewDate.year, overviewDate.monthValue, overviewDate.monthValue)
