package br.com.calvizo.app

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getPermitted(permitted: MutableState<Boolean>): Boolean = permitted.value
private fun setPermitted(permitted: MutableState<Boolean>, value: Boolean) { permitted.value = value }
private fun getPeriod(period: MutableState<CashStatementPeriodR374>): CashStatementPeriodR374 = period.value
private fun setPeriod(period: MutableState<CashStatementPeriodR374>, value: CashStatementPeriodR374) { period.value = value }
private fun getAnchor(anchor: MutableState<LocalDate>): LocalDate = anchor.value
private fun setAnchor(anchor: MutableState<LocalDate>, date: LocalDate) { anchor.value = date }
private fun getEnd(end: MutableState<LocalDate>): LocalDate = end.value
private fun setEnd(end: MutableState<LocalDate>, date: LocalDate) { end.value = date }

private fun getRevision(revision: MutableIntState): Int = revision.intValue
private fun setRevision(revision: MutableIntState, value: Int) { revision.intValue = value }
private fun getRequested(requested: MutableState<StatementQueryR374?>): StatementQueryR374? = requested.value
private fun setRequested(requested: MutableState<StatementQueryR374?>, query: StatementQueryR374?) { requested.value = query }
private fun getRequestId(requestId: MutableIntState): Int = requestId.intValue
private fun setRequestId(requestId: MutableIntState, value: Int) { requestId.intValue = value }
private fun getResult(result: MutableState<StatementResultR374?>): StatementResultR374? = result.value
private fun setResult(result: MutableState<StatementResultR374?>, r: StatementResultR374?) { result.value = r }
private fun getError(error: MutableState<String?>): String? = error.value
private fun setError(error: MutableState<String?>, message: String?) { error.value = message }
private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun getHelp(help: MutableState<Pair<String, String>?>): Pair<String, String>? = help.value
private fun setHelp(help: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) { help.value = pair }
private fun getExport(export: MutableState<Pair<StatementResultR374, DriverDocumentActionR361>?>): Pair<StatementResultR374, DriverDocumentActionR361>? = export.value
private fun setExport(export: MutableState<Pair<StatementResultR374, DriverDocumentActionR361>?>, pair: Pair<StatementResultR374, DriverDocumentActionR361>?) { export.value = pair }

private fun getLatestQuery(latestQuery: State<StatementQueryR374?>): StatementQueryR374? = latestQuery.value

// True while the guard holds and the prepared result still belongs to the latest query.
private fun guardAndMatchesQuery(guard: () -> Boolean, prepared: StatementResultR374, latestQuery: State<StatementQueryR374?>): Boolean =
    guard() && getLatestQuery(latestQuery) == prepared.query

private fun showDatePicker(context: Context, value: LocalDate, change: (LocalDate) -> Unit) {
    // DatePickerDialog counts months from 0 while LocalDate counts from 1, so March goes in as 2
    // and a picked 2 comes back as March.
    DatePickerDialog(context, { _, y, m, d -> change(LocalDate.of(y, m + 1, d)) }, value.year, value.monthValue - 1, value.dayOfMonth).show()
}

// Starts a new statement request unless blocked, already busy or without a range.
private fun visualize(
    guard: () -> Boolean,
    range: FinancialPeriodRange?,
    query: StatementQueryR374?,
    busy: MutableState<Boolean>,
    result: MutableState<StatementResultR374?>,
    error: MutableState<String?>,
    requested: MutableState<StatementQueryR374?>,
    requestId: MutableIntState
) {
    // Returning here, before any state is touched, leaves a running request's result and error in
    // place while busy.
    if (!guard() || getBusy(busy) || range == null) return
    // Clearing the old result and error before the new request keeps a previous outcome from
    // showing for the new query.
    setResult(result, null)
    setError(error, null)
    setRequested(requested, query)
    // Bumping the id gives each accepted press a new value, even when the query equals the one
    // already requested.
    setRequestId(requestId, getRequestId(requestId) + 1)
}

private fun selectPeriod(item: CashStatementPeriodR374, period: MutableState<CashStatementPeriodR374>) {
    setPeriod(period, item)
}
private fun getSemesters(semesters: MutableState<Boolean>): Boolean = semesters.value
private fun setSemesters(semesters: MutableState<Boolean>, value: Boolean) { semesters.value = value }

private fun launchScroll(scope: CoroutineScope, scroll: ScrollState) {
    // animateScrollTo suspends, so it runs in the given scope and brings the view back to the top.
    scope.launch { scroll.animateScrollTo(0) }
}

@Composable
private fun StatementDateButtonR374(label: String, value: String, modifier: Modifier = Modifier, calendar: Boolean = true, onClick: () -> Unit) {
    DriveMaxOutlinedButton(onClick, modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp, 10.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        // The weight gives the value all width left after the label, and single-line text keeps
        // the trailing icon at the end.
        Spacer(Modifier.width(9.dp)); Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1)
        // The icon is decorative, so it has no content description; calendar picks between a date
        // icon and a dropdown arrow.
        Icon(if (calendar) Icons.Outlined.CalendarMonth else Icons.Outlined.ExpandMore, null, Modifier.size(17.dp))
    }
}
