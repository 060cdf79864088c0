/*
 * Renders the wallet's period view and routes its user actions, with private helpers that each
 * handle one control. The composable loads the owner's adjustment journal, builds a period report
 * from the ledger lists, turns it into unified rows and narrows them to the rows the current
 * filter shows. Checked rows and the single open row drive the bulk and per-row buttons. Every
 * action that reaches a callback or the stores first passes guard, so nothing fires once the
 * history owner has changed. Deleting takes two steps: a request fills deleting, the dialog's
 * confirm deletes and keeps an undo token, and the undo button replays it.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Bumps the workday revision whenever this owner's workday setting changes, until the effect is disposed.
internal fun DisposableEffectScope.bindWorkdayListener(
    owner: String,
    prefs: SharedPreferences,
    revision: MutableIntState
): DisposableEffectResult {
    // The key is scoped to this owner, so changes to other owners' workday settings, or to any
    // other key, leave the revision untouched.
    val key = RefinementSettings.key(owner, "workdays")
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == key)
            // The revision is a remember key for the adjustment journal in FinancialPeriodPanel,
            // so each bump reloads the journal and then rebuilds the report.
            revision.intValue++
    }
    // SharedPreferences holds registered listeners only weakly; the onDispose lambda keeps a
    // reference to this one, so it stays alive until the effect ends.
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // DisposableEffect is keyed on owner and prefs, so a new owner unregisters the old listener
    // before a new one is bound.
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
    // The filter resets before the period changes, so a filter picked for the old period does not
    // carry over. The checked set also resets, because its remember keys include kind, anchor and
    // filter.
    onFilterChanged(FinancialReportFilter.ALL)
    selectedId.value = null
    onPeriodChanged(nextKind, nextDate)
}

// True only while the history owner is still the same; a failing check counts as changed.
private fun guard(owner: String?): Boolean =
    owner != null && runCatching { DriverHistoryStore.ownerUnchanged(owner) }.getOrDefault(false)

/**
 * Used both to enable the record button and to pick which checked rows are passed on, so the two
 * always agree.
 */
private fun recordable(row: UnifiedWalletRowR342) = walletRecordableR342(row)

/**
 * With a receipts callback, all eligible rows are passed in one call. Without one, onComplete runs
 * only when exactly one row is eligible and it is pendingCompletion; for example, two eligible
 * rows and a null callback do nothing.
 */
private fun record(
    onRecordReceipts: ((List<UnifiedWalletRowR342>) -> Unit)?,
    owner: String?,
    onComplete: (FinancialPeriodDetail) -> Unit,
    rows: List<UnifiedWalletRowR342>
) {
    // Empty or fully ineligible selections stop here without calling anything.
    if (!guard(owner)) return
    val eligible = rows.filter(::recordable)
    if (eligible.isEmpty()) return
    if (onRecordReceipts != null) onRecordReceipts.invoke(eligible)
    else eligible.singleOrNull()?.takeIf { it.pendingCompletion }
        ?.let { onComplete(it.detail) }
}

/**
 * Rows are tracked by identity in a set, so checking an already checked row or unchecking an
 * absent one leaves the set as it was.
 */
private fun onRowChecked(
    row: UnifiedWalletRowR342,
    selectedRows: MutableState<Set<String>>,
    checked: Boolean
) {
    selectedRows.value =
        if (checked) selectedRows.value + row.identity else selectedRows.value - row.identity
}

/**
 * Only the kind changes; the current anchor date is kept.
 */
private fun onPeriodOptionSelected(
    option: FinancialPeriodKind,
    anchor: LocalDate,
    onFilterChanged: (FinancialReportFilter) -> Unit,
    onPeriodChanged: (FinancialPeriodKind, LocalDate) -> Unit,
    selectedId: MutableState<String?>
) {
    selectPeriod(onFilterChanged, onPeriodChanged, selectedId, option, anchor)
}

/**
 * The text is stored even when it does not parse, so partial input stays editable. The period
 * changes only when parseDay returns a day.
 */
private fun onDateTextChanged(
    dateText: MutableState<String>,
    kind: FinancialPeriodKind,
    onFilterChanged: (FinancialReportFilter) -> Unit,
    onPeriodChanged: (FinancialPeriodKind, LocalDate) -> Unit,
    selectedId: MutableState<String?>,
    input: String
) {
    // Ten characters is the length of the dd/MM/yyyy pattern used to format the anchor.
    dateText.value = input.take(10)
    // A successful parse reaches the parent through onPeriodChanged. Because dateText is
    // remembered with anchor as its key, a new anchor recreates the text from the formatted date.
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
    // When the owner has changed, nothing happens: the undo token and the message stay as they
    // are.
    if (guard(owner)) {
        val result = DecisionHistoryStore.undo(prefs!!, owner, saved)
        // The token is cleared whether or not the undo worked, so the undo button disappears
        // either way.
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
        // Runs after both outcomes, so the parent reloads even when the undo failed.
        onChanged()
    }
}

/**
 * Only one identity is stored, so opening a row closes any row that was open before.
 */
private fun onRowSelected(row: UnifiedWalletRowR342, owner: String?, selectedId: MutableState<String?>) {
    if (guard(owner)) selectedId.value = row.identity
}

/**
 * Shared guarded wrapper for list callbacks such as withdraw.
 */
private fun <T> onItemsChanged(callback: (List<T>) -> Unit, owner: String?, items: List<T>) {
    if (guard(owner)) callback(items)
}

/**
 * Also carries the report; the export buttons use it with a one-element filter list.
 */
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
    // An empty list never opens the delete dialog; a non-empty one stores the report and details
    // that the dialog reads.
    if (guard(owner) && items.isNotEmpty()) deleting.value = report to items
}

private fun onRowAction(callback: (UnifiedWalletRowR342) -> Unit, owner: String?, row: UnifiedWalletRowR342) {
    if (guard(owner)) callback(row)
}

private fun onVoidAction(callback: () -> Unit, owner: String?) {
    if (guard(owner)) callback()
}

/**
 * The wallet's period view: period and date choice, status filter, the period summary and its
 * rows. Rows can be checked to record receipts, withdraw them, export or delete their choices;
 * one row at a time opens its actions (edit, refund, delete refunded, view the offer card). Input
 * is accepted only while enabled.
 */
@Composable
internal fun FinancialPeriodPanel(
    owner: String?,
    decisions: List<DecisionHistoryEntry>,
    completed: List<TripResult>,
    pending: List<AcceptedRide>,
    financialScope: FinancialHistoryScope,
    historyPartial: Boolean,
    choicePartial: Boolean,
    kind: FinancialPeriodKind,
    anchor: LocalDate,
    onPeriodChanged: (FinancialPeriodKind, LocalDate) -> Unit,
    filter: FinancialReportFilter,
    onFilterChanged: (FinancialReportFilter) -> Unit,
    onPrint: (FinancialPeriodReport, FinancialReportFilter) -> Unit,
    onCsv: (FinancialPeriodReport, FinancialReportFilter) -> Unit,
    onComplete: (FinancialPeriodDetail) -> Unit,
    onChanged: () -> Unit,
    onExcel: (FinancialPeriodReport, FinancialReportFilter) -> Unit,
    refreshRevision: Int,
    onRecordReceipts: ((List<UnifiedWalletRowR342>) -> Unit)?,
    onWithdraw: (List<FinancialPeriodDetail>) -> Unit,
    onPrintSelected: (FinancialPeriodReport, List<FinancialPeriodDetail>) -> Unit,
    onExportSelected: (FinancialPeriodReport, List<FinancialPeriodDetail>) -> Unit,
    onOfferImage: (UnifiedWalletRowR342) -> Unit,
    onRefund: (UnifiedWalletRowR342) -> Unit,
    onHideRefunded: (UnifiedWalletRowR342) -> Unit,
    onAddRide: (() -> Unit)?,
    onEdit: (UnifiedWalletRowR342) -> Unit,
    enabled: Boolean,
) {
    val context = LocalContext.current
    // The same preferences file is passed to the adjustment journal and to DecisionHistoryStore.
    val prefs = remember(context) { context.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    val en = LocalAppLanguage.current == "en"
    val zone = ZoneId.systemDefault()
    // Keyed on owner, so a new owner starts again at zero.
    val workdayRevision = remember(owner) { mutableIntStateOf(0) }
    // No listener is bound without an owner; the revision then stays at zero.
    if (owner != null) DisposableEffect(owner, prefs) { bindWorkdayListener(owner, prefs, workdayRevision) }
    val selectedId = remember(owner) { mutableStateOf<String?>(null) }
    // The checked set is cleared whenever the owner, period kind, anchor or filter changes.
    val selectedRows = remember(owner, kind, anchor, filter) { mutableStateOf(emptySet<String>()) }
    val dateText = remember(anchor) { mutableStateOf(anchor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))) }
    // The deletion request, undo token and message are all per owner and are dropped when the
    // owner changes.
    val deleting = remember(owner) { mutableStateOf<Pair<FinancialPeriodReport, List<FinancialPeriodDetail>>?>(null) }
    val undoDeletion = remember(owner) { mutableStateOf<DecisionHistoryStore.Undo?>(null) }
    val actionMessage = remember(owner) { mutableStateOf<String?>(null) }
    val adjustments = remember(owner, refreshRevision, workdayRevision.intValue) {
        // The result is null when there is no owner or the journal throws; the journal is given
        // guard as a lambda to check the owner itself.
        owner?.let { runCatching { WalletAdjustmentJournalR359(prefs, it) { guard(owner) }.entries() }.getOrNull() }
    }
    // The root reloads its ledger lists in place after a save, so their contents are the keys.
    val report = remember(decisions, completed.toList(), pending.toList(), financialScope, historyPartial, choicePartial, kind, anchor, adjustments, refreshRevision) {
        // A null journal marks the report as partial history, and an empty adjustment list is used
        // in its place.
        FinancialPeriodRules.build(
            decisions, completed, pending, FinancialPeriodRules.period(kind, anchor, zone), financialScope,
            choicePartial, historyPartial || adjustments == null, adjustments = adjustments.orEmpty(),
        )
    }
    // Rows are built from the whole report and do not depend on the filter; filtering happens
    // below by identity.
    val rows = remember(report, decisions) { UnifiedWalletPresentationR342.build(report, decisions) }
    // Identities that the filter keeps; rows outside this set are neither shown nor treated as
    // checked.
    val visibleIds = FinancialPeriodPresentation.rows(report, filter).map { it.identity }.toSet()
    val shown = rows.filter { it.identity in visibleIds }
    // Only visible checked rows count, so a row hidden by the filter is skipped by bulk actions
    // even if its identity is still in selectedRows.
    val checked = shown.filter { it.identity in selectedRows.value }

    Column(Modifier.fillMaxWidth().testTag("financial-period-panel"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(pick(en, "Carteira", "Wallet"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FinancialPeriodKind.entries.forEach { option ->
                FilterChip(selected = kind == option, enabled = enabled, onClick = { onPeriodOptionSelected(option, anchor, onFilterChanged, onPeriodChanged, selectedId) }, label = { Text(walletFilterChipLabel(option, en)) })
            }
        }
        OutlinedTextField(
            value = dateText.value, enabled = enabled, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("financial-period-date"),
            onValueChange = { onDateTextChanged(dateText, kind, onFilterChanged, onPeriodChanged, selectedId, it) },
            label = { Text(pick(en, "Data (DD/MM/AAAA)", "Date (DD/MM/YYYY)")) },
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FinancialReportFilter.entries.forEach { option ->
                FilterChip(selected = filter == option, enabled = enabled, onClick = { onFilterChanged(option) }, label = { Text(FinancialPeriodPresentation.filterLabel(option, en)) })
            }
        }
        Text(FinancialPeriodPresentation.periodLabel(report, en), style = MaterialTheme.typography.titleMedium)
        FinancialPeriodPresentation.summary(report, en).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) { Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium); Text(value, fontWeight = FontWeight.SemiBold) }
        }
        Text(FinancialPeriodPresentation.summaryBasisLabel(en), style = MaterialTheme.typography.bodySmall)
        FinancialPeriodPresentation.warnings(report, en).forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The filter is wrapped in a one-element list to reuse the guarded report wrapper, and
            // first() takes it back out.
            TextButton(onClick = { onReportItemsChanged<FinancialReportFilter>({ r, f -> onPrint(r, f.first()) }, report, owner, listOf(filter)) }, enabled = enabled) { Text(pick(en, "Imprimir / PDF", "Print / PDF")) }
            TextButton(onClick = { onReportItemsChanged<FinancialReportFilter>({ r, f -> onCsv(r, f.first()) }, report, owner, listOf(filter)) }, enabled = enabled) { Text("CSV") }
            TextButton(onClick = { onReportItemsChanged<FinancialReportFilter>({ r, f -> onExcel(r, f.first()) }, report, owner, listOf(filter)) }, enabled = enabled) { Text("Excel") }
            // The record-ride button appears only when an add callback is supplied.
            onAddRide?.let { add -> TextButton(onClick = { onVoidAction(add, owner) }, enabled = enabled) { Text(pick(en, "Registrar corrida", "Record ride")) } }
        }
        // The bulk action row is shown only while at least one visible row is checked.
        if (checked.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Enabled only if at least one checked row is recordable; record then filters again.
            TextButton(onClick = { record(onRecordReceipts, owner, onComplete, checked) }, enabled = enabled && checked.any(::recordable)) { Text(pick(en, "Contabilizar", "Record receipt")) }
            // Withdraw passes only rows with receivedConfirmed, and is disabled when none of the
            // checked rows has it.
            TextButton(onClick = { onItemsChanged(onWithdraw, owner, checked.filter { it.receivedConfirmed }.map { it.detail }) }, enabled = enabled && checked.any { it.receivedConfirmed }) { Text(pick(en, "Retirar", "Withdraw")) }
            TextButton(onClick = { onReportItemsChanged(onPrintSelected, report, owner, checked.map { it.detail }) }, enabled = enabled) { Text(pick(en, "Imprimir seleção", "Print selection")) }
            TextButton(onClick = { onReportItemsChanged(onExportSelected, report, owner, checked.map { it.detail }) }, enabled = enabled) { Text(pick(en, "Exportar seleção", "Export selection")) }
            TextButton(onClick = { onDeleteRequested(report, owner, deleting, checked.map { it.detail }) }, enabled = enabled) { Text(pick(en, "Excluir escolhas", "Delete choices")) }
        }
        actionMessage.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The undo button appears only after a delete whose result carried an undo token.
        undoDeletion.value?.let { saved ->
            TextButton(onClick = { onUndoClicked(prefs, owner, saved, onChanged, undoDeletion, en, actionMessage) }, enabled = enabled) { Text(pick(en, "Desfazer exclusão", "Undo deletion")) }
        }
        // The empty message follows the filtered list, so a period with records can still show it
        // when the filter hides them all.
        if (shown.isEmpty()) Text(pick(en, "Nenhum registro neste período.", "No records in this period."), style = MaterialTheme.typography.bodyMedium)
        shown.forEach { row ->
            val open = selectedId.value == row.identity
            Column(Modifier.fillMaxWidth().testTag("wallet-row-${row.identity}")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = row.identity in selectedRows.value, enabled = enabled, onCheckedChange = { onRowChecked(row, selectedRows, it) })
                    Column(Modifier.weight(1f)) {
                        Text(FinancialPeriodPresentation.provider(row.detail, en) + " · " + FinancialPeriodPresentation.status(row.detail, en), fontWeight = FontWeight.SemiBold)
                        // The received amount is shown when present, otherwise the fare; the net
                        // part is added only when recordedNet is not null.
                        Text(walletMoneyR342(row.receivedAmount ?: row.detail.fare, en) + (row.detail.recordedNet?.let { " · " + pick(en, "Líquido ", "Net ") + walletMoneyR342(it, en) } ?: ""), style = MaterialTheme.typography.bodyMedium)
                    }
                    // Closing the open row skips the guard; opening a row goes through it.
                    TextButton(onClick = { if (open) selectedId.value = null else onRowSelected(row, owner, selectedId) }, enabled = enabled) { Text(if (open) pick(en, "Fechar", "Close") else pick(en, "Ações", "Actions")) }
                }
                if (open) Row(Modifier.horizontalScroll(rememberScrollState()).padding(start = 40.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { onRowAction(onEdit, owner, row) }, enabled = enabled) { Text(pick(en, "Alterar", "Edit")) }
                    // Refund is offered only for rows with receivedConfirmed, and delete refunded
                    // only when refundedAmount is above zero.
                    if (row.receivedConfirmed) TextButton(onClick = { onRowAction(onRefund, owner, row) }, enabled = enabled) { Text(pick(en, "Estornar", "Refund")) }
                    if (row.detail.refundedAmount > 0.0) TextButton(onClick = { onRowAction(onHideRefunded, owner, row) }, enabled = enabled) { Text(pick(en, "Excluir estornada", "Delete refunded")) }
                    // The offer card needs a snapshot decision and a row without sourceConflict.
                    if (row.snapshotDecision != null && !row.sourceConflict) TextButton(onClick = { onRowAction(onOfferImage, owner, row) }, enabled = enabled) { Text(pick(en, "Ver cartão", "View offer card")) }
                }
            }
        }
    }
    // Confirm gathers the non-null decisionIds and deletes the matching decisions. A changed owner
    // or a thrown error yields a null result, which shows the failure message and skips onChanged.
    // The undo token is stored from any non-null result. Dismissing or cancelling only clears the
    // request.
    deleting.value?.let { (_, details) ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text(pick(en, "Excluir escolhas?", "Delete choices?")) },
            text = { Text(pick(en, "${details.size} registro(s) sairão do histórico de escolhas. Você poderá desfazer logo em seguida.", "${details.size} record(s) will leave the choice history. You can undo right after.")) },
            confirmButton = {
                TextButton(onClick = {
                    val ids = details.mapNotNull { it.decisionId }.toSet()
                    val result = if (guard(owner)) runCatching { DecisionHistoryStore.delete(prefs, owner, decisions.filter { it.id in ids }) }.getOrNull() else null
                    deleting.value = null
                    undoDeletion.value = result?.undo
                    actionMessage.value = if (result?.ok == true) pick(en, "Escolhas excluídas.", "Choices deleted.") else pick(en, "Não foi possível excluir. Nenhum dado foi alterado.", "Unable to delete. No data was changed.")
                    if (result?.ok == true) onChanged()
                }) { Text(pick(en, "Excluir", "Delete")) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text(pick(en, "Cancelar", "Cancel")) } },
        )
    }
}
