/*
 * Loads the report for the applied year and month range, reading each state's current value at
 * call time.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal suspend fun fetchAppliedReport(api: AdminRepository, appliedYear: MutableIntState, appliedFirst: MutableIntState, appliedLast: MutableIntState): JSONObject = api.report(appliedYear.intValue, appliedFirst.intValue, appliedLast.intValue)
