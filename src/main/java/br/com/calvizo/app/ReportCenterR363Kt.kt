package br.com.calvizo.app

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlin.comparisons.maxOf

// Opens a date picker on the given day and hands the chosen day to the callback.
private fun pick(context: Context, value: LocalDate, callback: (LocalDate) -> Unit) {
    // DatePickerDialog counts months from zero, so the month is lowered by one going in and raised
    // by one coming back; March is passed and returned as 2.
    DatePickerDialog(
        context,
        { _, year, month, day -> callback(LocalDate.of(year, month + 1, day)) },
        value.year,
        value.monthValue - 1,
        value.dayOfMonth
    ).show()
}

// Zones ask for their own preview; other kinds reuse the prepared document when it
// was built from the current snapshot for the same kind.
internal fun visualize(
    allowed: () -> Boolean,
    kind: ReportKindR363,
    currentSnapshot: ReportFinancialSnapshotR363?,
    zonePreviewRequested: MutableState<Boolean>,
    presentation: MutableState<PreparedReportR363?>,
    includeEvents: MutableState<Boolean>,
    preview: MutableState<ReportDocumentR363?>,
) {
    if (!allowed()) return
    if (kind == ReportKindR363.ZONES) {
        // Without a snapshot, a zone preview is not requested.
        if (currentSnapshot != null) {
            zonePreviewRequested.value = true
        }
    } else {
        // The source is compared by identity, so a prepared document built from an equal but
        // separate snapshot is not reused. When nothing matches, the preview keeps its old value.
        presentation.value
            ?.takeIf { it.source === currentSnapshot && it.kind == kind }
            ?.document
            ?.let { document ->
                preview.value = ReportVisibilityR365.forPreview(document, includeEvents.value)
            }
    }
}

internal fun selectPeriod(item: ReportPeriodR363, period: MutableState<ReportPeriodR363>) {
    period.value = item
}

// A custom period (outside the agenda) asks for the start day first and then for the
// end day, which is never offered before the chosen start.
internal fun pickDates(
    kind: ReportKindR363,
    period: MutableState<ReportPeriodR363>,
    anchor: MutableState<LocalDate>,
    end: MutableState<LocalDate>,
    context: Context,
) {
    if (period.value == ReportPeriodR363.CUSTOM && kind != ReportKindR363.AGENDA) {
        // Start and end are stored together only after the end day is picked, so cancelling either
        // dialog leaves the period as it was.
        pick(context, anchor.value) { start ->
            pick(context, maxOf(end.value, start) as LocalDate) { finish ->
                anchor.value = start
                end.value = finish
            }
        }
    } else {
        pick(context, anchor.value) { anchor.value = it }
    }
}

internal fun showFacts(
    allowed: () -> Boolean,
    snapshot: ReportFinancialSnapshotR363?,
    factsSnapshot: MutableState<ReportFinancialSnapshotR363?>,
) {
    if (allowed()) {
        factsSnapshot.value = snapshot
    }
}

internal fun scrollToTop(scope: CoroutineScope, scroll: ScrollState) {
    scope.launch { scroll.animateScrollTo(0) }
}
