/*
 * Shows the report period controls with the applied and pending period state, then renders the
 * account summary once a report is loaded; while the report is null, only the controls appear.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.AdminReportContent(appliedFirst: MutableIntState, appliedLast: MutableIntState, appliedYear: MutableIntState, year: MutableState<String>, first: MutableIntState, last: MutableIntState, busy: MutableState<Boolean>, message: MutableState<String>, refresh: MutableIntState, report: MutableState<JSONObject?>) {
    reportPeriod(appliedFirst, appliedLast, appliedYear, year, first, last, busy, message, refresh)
    report.value?.let { AdminAccountSummary(it) }
}
