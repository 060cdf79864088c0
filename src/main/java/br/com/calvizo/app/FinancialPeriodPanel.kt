package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal fun pick(en: Boolean, pt: String, english: String) = if (en) english else pt

// Bumps the workday revision whenever this owner's workday setting changes, until the effect is disposed.
private fun DisposableEffectScope.bindWorkdayListener(
    owner: String,
    prefs: SharedPreferences,
    revision: MutableIntState
): DisposableEffectResult {
    val key = RefinementSettings.key(owner, "workdays")
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == key)
            revision.intValue++
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // Android holds these listeners weakly; this lambda's reference keeps it alive until disposal
    // unregisters it.
    return onDispose {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}

// Changing the period resets the filter and the selected row.
private fun selectPeriod(
    onFilterChanged: (FinancialReportFilter) -> Unit,
    onPeriodChanged: (FinancialPeriodKind, LocalDate) -> Unit,
    selectedId: MutableState<String?>,
    nextKind: FinancialPeriodKind,
    nextDate: LocalDate
) {
    onFilterChanged(FinancialReportFilter.ALL)
    selectedId.value = null
    // Filter and selection are reset before the period callback, so it never sees a stale filter
    // or row.
    onPeriodChanged(nextKind, nextDate)
}

// True only while the history owner is still the same; a failing check counts as changed.
private fun guard(owner: String?): Boolean =
    owner != null && runCatching { DriverHistoryStore.ownerUnchanged(owner) }.getOrDefault(false)

private fun recordable(row: UnifiedWalletRowR342) = walletRecordableR342(row)

private fun record(
    onRecordReceipts: ((List<UnifiedWalletRowR342>) -> Unit)?,
    owner: String?,
    onComplete: (FinancialPeriodDetail) -> Unit,
    rows: List<UnifiedWalletRowR342>
) {
    // The owner check runs before filtering, so a changed or null owner drops the whole request,
    // and an empty eligible list calls nothing.
    if (!guard(owner)) return
    val eligible = rows.filter(::recordable)
    if (eligible.isEmpty()) return
    // Without a receipt callback, only a lone eligible row still pending completion opens
    // completion; two or more eligible rows do nothing.
    if (onRecordReceipts != null) onRecordReceipts.invoke(eligible)
    else eligible.singleOrNull()?.takeIf { it.pendingCompletion }
        ?.let { onComplete(it.detail) }
}

private fun onRowChecked(
    row: UnifiedWalletRowR342,
    selectedRows: MutableState<Set<String>>,
    checked: Boolean
) {
    // Set add and remove make repeated checks or unchecks harmless.
    selectedRows.value =
        if (checked) selectedRows.value + row.identity else selectedRows.value - row.identity
}

private fun onPeriodOptionSelected(
    option: FinancialPeriodKind,
    anchor: LocalDate,
    onFilterChanged: (FinancialReportFilter) -> Unit,
    onPeriodChanged: (FinancialPeriodKind, LocalDate) -> Unit,
    selectedId: MutableState<String?>
) {
    selectPeriod(onFilterChanged, onPeriodChanged, selectedId, option, anchor)
}

private fun onDateTextChanged(
    dateText: MutableState<String>,
    kind: FinancialPeriodKind,
    onFilterChanged: (FinancialReportFilter) -> Unit,
    onPeriodChanged: (FinancialPeriodKind, LocalDate) -> Unit,
    selectedId: MutableState<String?>,
    input: String
) {
    // Input is capped at 10 characters; the period changes only once the text parses as a day, so
    // partial typing keeps the current period.
    dateText.value = input.take(10)
    DecisionHistoryRules.parseDay(dateText.value)?.let {
        selectPeriod(onFilterChanged, onPeriodChanged, selectedId, kind, it)
    }
}

private fun onUndoClicked(
    prefs: SharedPreferences?,
    owner: String?,
    saved: DecisionHistoryStore.Undo,
    onChanged: () -> Unit,
    undoDeletion: MutableState<DecisionHistoryStore.Undo?>,
    en: Boolean,
    actionMessage: MutableState<String?>
) {
    if (guard(owner)) {
        val result = DecisionHistoryStore.undo(prefs!!, owner, saved)
        // The pending undo is cleared whether or not it succeeded, so a failed undo is not offered
        // again.
        undoDeletion.value = null
        actionMessage.value =
            if (result.ok) pick(
                en,
                "Exclusão desfeita. Relatórios atualizados.",
                "Deletion undone. Reports updated."
            )
            else pick(
                en,
                "Não foi possível desfazer. Os registros mudaram ou o prazo terminou.",
                "Unable to undo. Records changed or time expired."
            )
        // Runs after both outcomes so reports reload even when the undo was rejected.
        onChanged()
    }
}

private fun onRowSelected(row: UnifiedWalletRowR342, owner: String?, selectedId: MutableState<String?>) {
    if (guard(owner)) selectedId.value = row.identity
}

private fun <T> onItemsChanged(callback: (List<T>) -> Unit, owner: String?, items: List<T>) {
    if (guard(owner)) callback(items)
}

private fun <T> onReportItemsChanged(
    callback: (FinancialPeriodReport, List<T>) -> Unit,
    report: FinancialPeriodReport,
    owner: String?,
    items: List<T>
) {
    if (guard(owner)) callback(report, items)
}

private fun onDeleteRequested(
    report: FinancialPeriodReport,
    owner: String?,
    deleting: MutableState<Pair<FinancialPeriodReport, List<FinancialPeriodDetail>>?>,
    items: List<FinancialPeriodDetail>
) {
    // An empty selection never opens the delete confirmation.
    if (guard(owner) && items.isNotEmpty()) deleting.value = report to items
}

private fun onRowAction(callback: (UnifiedWalletRowR342) -> Unit, owner: String?, row: UnifiedWalletRowR342) {
    if (guard(owner)) callback(row)
}

private fun onVoidAction(callback: () -> Unit, owner: String?) {
    if (guard(owner)) callback()
}
