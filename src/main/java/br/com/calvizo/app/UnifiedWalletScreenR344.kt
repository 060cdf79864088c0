/*
 * Shows the wallet screen. A financial period panel sends report, receipt, withdrawal, refund,
 * hide and edit requests into one of several nullable action states, and each state opens its own
 * dialog or editor while it is set. Every user action first builds a session guard for the owner
 * and checks it, together with the shared busy flag, before it launches a coroutine. The dialogs
 * check action.allowed() again before they write. Writes run on Dispatchers.IO; on success they
 * clear the action and call onChanged, and on failure they show a localized message for the
 * returned reason code.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one pending action per kind and renders at most one dialog of each kind beneath the panel.
 * refreshRevision is passed straight through to the panel.
 */
@Composable
internal fun UnifiedWalletScreenR344(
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
    onChanged: () -> Unit,
    refreshRevision: Int = 0
) {
    val context = LocalContext.current
    // The private "drivemax" preferences are remembered per context and passed to the receipt and
    // withdrawal loaders and writers.
    val prefs = remember(context) { context.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val en = LocalAppLanguage.current == "en"
    // Every piece of state here is remembered with owner as its key. When the owner changes, open
    // dialogs, the status text and the busy flag all reset instead of carrying over to another
    // session.
    var receiptAction by remember(owner) { mutableStateOf<WalletReceiptInvocationR344?>(null) }
    var withdrawalAction by remember(owner) { mutableStateOf<WalletWithdrawalInvocationR344?>(null) }
    val refundState = remember(owner) { mutableStateOf<WalletRefundInvocationR359?>(null) }
    var refundAction by refundState
    val hideState = remember(owner) { mutableStateOf<WalletRefundInvocationR359?>(null) }
    var hideRefundedTarget by hideState
    val editingState = remember(owner) { mutableStateOf<WalletEditInvocationR361?>(null) }
    var editingAction by editingState
    var tripDocument by remember(owner) { mutableStateOf<DriverDocumentInvocationR344?>(null) }
    var reportDocument by remember(owner) { mutableStateOf<ReportRequestR363?>(null) }
    val statusState = remember(owner) { mutableStateOf("") }
    var statusMessage by statusState
    // One flag is shared by every action. It is true while any load or write runs, it blocks new
    // actions, and it keeps dialogs from being dismissed until the run finishes.
    val busyState = remember(owner) { mutableStateOf(false) }
    var busy by busyState
    val openPage = LocalPageShortcutNavigationR361.current
    // Ignores the detail it receives and only sets the hint that tells the user how to record a
    // receipt.
    val showPeriodHint: (FinancialPeriodDetail) -> Unit = {
        statusMessage = localized(en,
            "Selecione a corrida e toque em Contabilizar.",
            "Select the ride and tap Record receipt.")
    }
    // The panel's callbacks are positional. The three export callbacks that pass selectedFilter
    // use it as the filter, and the two later ones pass their list as the selected details. The
    // last argument lets the panel accept input only when nothing is busy and no dialog or
    // document is open.
    FinancialPeriodPanel(
        owner, decisions, completed, pending, financialScope, historyPartial, choicePartial,
        kind, anchor, onPeriodChanged, filter, onFilterChanged,
        { report, selectedFilter ->
            exportReport(owner, en, { statusMessage = it }, { reportDocument = it }, decisions, { tripDocument = it },
                report, filter = selectedFilter)
        },
        { report, selectedFilter ->
            exportReport(owner, en, { statusMessage = it }, { reportDocument = it }, decisions, { tripDocument = it },
                report, filter = selectedFilter)
        },
        showPeriodHint,
        onChanged,
        { report, selectedFilter ->
            exportReport(owner, en, { statusMessage = it }, { reportDocument = it }, decisions, { tripDocument = it },
                report, filter = selectedFilter)
        },
        refreshRevision,
        receiptAction@{ rows ->
            val guard = session(owner)
            // The same guard is both checked here and handed to the loader, so the session check
            // made before launching is tied to the data loaded afterwards.
            if (owner == null || busy || !guard()) return@receiptAction
            scope.launch {
                loadReceipts(prefs, en, guard, owner, rows, { receiptAction = it }, { statusMessage = it.orEmpty() }) { busy = it }
            }
        },
        withdrawalAction@{ rows ->
            val guard = session(owner)
            if (owner == null || busy || !guard()) return@withdrawalAction
            scope.launch {
                loadWithdrawal(prefs, owner, en, rows, guard, { withdrawalAction = it }, { statusMessage = it.orEmpty() }) { busy = it }
            }
        },
        { report, selected ->
            exportReport(owner, en, { statusMessage = it }, { reportDocument = it }, decisions, { tripDocument = it }, report, selected)
        },
        { report, selected ->
            exportReport(owner, en, { statusMessage = it }, { reportDocument = it }, decisions, { tripDocument = it }, report, selected)
        },
        rowAction@{ row ->
            val guard = session(owner)
            // Rows flagged with sourceConflict, or rows without a snapshotDecision, are ignored
            // without any message.
            if (owner == null || busy || !guard() || row.sourceConflict || row.snapshotDecision == null) return@rowAction
            scope.launch {
                restoreRowDecision(guard, busyState, prefs, owner, row, context, en, statusState)
            }
        },
        { row ->
            val guard = session(owner)
            // The refund and hide pickers use the same owner, busy and guard gate, written as a
            // condition instead of an early return.
            if (owner != null && !busy && guard()) scope.launch {
                unifiedWalletRefundLaunch(guard, owner, row, en, busyState, context, refundState, statusState)
            }
        },
        { row ->
            val guard = session(owner)
            if (owner != null && !busy && guard()) scope.launch {
                unifiedWalletRefundVerify(guard, owner, row, en, busyState, context, hideState, statusState)
            }
        },
        openPage?.let { navigate ->
            {
                // This lambda exists only when a page shortcut provider is present; otherwise the
                // panel receives null. Unlike the other actions it does not test owner for null
                // before it checks the guard.
                val guard = session(owner)
                if (!busy && guard()) navigate("lancamento")
            }
        },
        editAction@{ row ->
            val guard = session(owner)
            if (owner == null || busy || !guard()) return@editAction
            // The eligibility string chooses the path. "private_trip" navigates to the trip,
            // "editable" loads the editor target, and any other value becomes a status message
            // through WalletEditRulesR361.message.
            when (val eligibility = WalletEditRulesR361.eligibility(row)) {
                "private_trip" -> scope.launch {
                    openReceiptRoute(openPage, guard, busyState, row, context, owner, en, statusState)
                }
                "editable" -> scope.launch {
                    startReceiptEdit(guard, owner, row, en, busyState, context, editingState, statusState)
                }
                else -> statusMessage = WalletEditRulesR361.message(eligibility, en)
            }
        },
        !busy && receiptAction == null && withdrawalAction == null && refundAction == null &&
                hideRefundedTarget == null && editingAction == null && tripDocument == null && reportDocument == null
    )
    // The progress bar appears only while busy is true, so it covers both loading a selection and
    // saving it.
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (statusMessage.isNotBlank()) Text(statusMessage, style = MaterialTheme.typography.bodySmall)
    // The editor is keyed on target and requestId, so a new edit request starts it with fresh
    // internal state instead of reusing the previous inputs.
    editingAction?.let { action ->
        key(action.target, action.requestId) {
            WalletReceiptEditorR361(
                receipt = action.target.receipt, label = FinancialPeriodPresentation.provider(action.row.detail, en),
                offeredAmount = action.row.offeredAmount, en = en, busy = busy,
                onDismiss = { if (!busy) editingAction = null },
                onSave = { input ->
                    if (busy || !action.allowed()) {
                        // A save made while busy is dropped. A save made after the session changed
                        // closes the editor and shows the owner_changed message.
                        if (!action.allowed()) { editingAction = null; statusMessage = WalletEditRulesR361.message("owner_changed", en) }
                    } else scope.launch { confirmReceiptEdit(en, onChanged, busyState, context, action, input, editingState, statusState) }
                })
        }
    }
    receiptAction?.let { action ->
        WalletReceiptDialogR344(
            action = action,
            onClose = { if (!busy) receiptAction = null },
            onSave = { requests ->
                if (!busy && action.allowed()) scope.launch {
                    // busy is set before switching to IO, so a second tap on the dialog cannot
                    // start another write. It is cleared after the result is handled, whatever the
                    // outcome.
                    busy = true
                    val failure = withContext(Dispatchers.IO) {
                        // The last argument joins the owner's hashCode and an action suffix. For
                        // example, an owner hashing to 42 gives "owner:42:receipts". The withdraw,
                        // refund and hide writes below build theirs the same way.
                        saveReceiptsChange(prefs, action, requests).let { if (it.ok) null else it.code }
                    }
                    // On success the dialog closes and onChanged lets the caller reload. A failure
                    // keeps the dialog open with its inputs so the user can correct them.
                    if (failure == null) { receiptAction = null; onChanged() }
                    else statusMessage = failureText(en, failure)
                    busy = false
                }
            }, busy = busy)
    }
    // Asks for confirmation before the selected receipts are withdrawn from the totals, and shows
    // how many receipts are affected.
    withdrawalAction?.let { action ->
        AlertDialog(
            onDismissRequest = { if (!busy) withdrawalAction = null },
            title = { Text(localized(en, "Retirar da contabilização?", "Withdraw receipt?")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(localized(en,
                        "${action.requests.size} recebimento(s) sairão dos totais. As ofertas e imagens serão preservadas.",
                        "${action.requests.size} receipt(s) will leave the totals. Offers and images will remain."))
                    // The amount line appears only when the invocation carries a displayedAmount.
                    action.displayedAmount?.let { amount ->
                        Text(localized(en, "Valor a retirar: ", "Amount to withdraw: ") + DisplayAmounts.money(amount))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (busy) return@TextButton
                        scope.launch {
                            busy = true
                            // If the session changed after the tap, the dialog closes and
                            // onChanged is called without any message, so the screen reloads for
                            // the current session.
                            if (!action.allowed()) { withdrawalAction = null; busy = false; onChanged(); return@launch }
                            val failure = withContext(Dispatchers.IO) {
                                TripAccountingStore.withdrawWalletReceipts(prefs, action.owner, action.requests, action.allowed)
                                    .let { if (it.ok) null else it.code }
                            }
                            // "not_active" is handled like success: the dialog closes and the
                            // screen reloads instead of showing an error.
                            if (failure == null || failure == "not_active") {
                                withdrawalAction = null; onChanged()
                            } else statusMessage = failureText(en, failure)
                            busy = false
                        }
                    },
                    enabled = !busy
                ) { Text(localized(en, "Retirar", "Withdraw")) }
            },
            dismissButton = {
                TextButton(onClick = { withdrawalAction = null }, enabled = !busy) {
                    Text(localized(en, "Cancelar", "Cancel"))
                }
            })
    }
    // The refund dialog hands the entered cents to recordRefund, together with the context and an
    // owner key.
    refundAction?.let { action ->
        WalletRefundDialogR359(
            target = action.target,
            label = action.label,
            en = en,
            busy = busy,
            onDismiss = {
                if (!busy) refundAction = null
            },
            onSave = { inputCents ->
                if (!busy && action.allowed()) scope.launch {
                    busy = true
                    val failure = withContext(Dispatchers.IO) {
                        WalletRefundStoreR359(context, action.owner, action.allowed)
                            .record(action.target, inputCents, System.currentTimeMillis(), action.requestId)
                            .let { if (it.ok) null else it.code }
                    }
                    if (failure == null) {
                        refundAction = null
                        onChanged()
                    } else statusMessage = failureText(en, failure)
                    busy = false
                } else if (!action.allowed()) {
                    refundAction = null
                    statusMessage = failureText(en, "owner_changed")
                }
            })
    }
    // Hiding a trip is confirmed here. The dialog text says the trip must be fully refunded, and
    // the rules call returns "not_fully_refunded" otherwise, which failureText turns into its own
    // message.
    hideRefundedTarget?.let { action ->
        AlertDialog(
            onDismissRequest = { if (!busy) hideRefundedTarget = null },
            title = { Text(localized(en, "Excluir esta viagem?", "Delete this trip?")) },
            text = {
                Text(
                    localized(en,
                        "O recebido deve estar integralmente estornado. A viagem sairá da lista; recebimentos e estornos permanecem conciliados nos relatórios.",
                        "The receipt must be fully refunded. The trip will leave the list; receipts and refunds remain reconciled in reports."))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (action.allowed()) scope.launch {
                            // This confirm path does not test busy itself and relies on the button
                            // being disabled while busy.
                            busy = true
                            val failure = withContext(Dispatchers.IO) {
                                WalletRefundStoreR359(context, action.owner, action.allowed)
                                    .hideFullyRefunded(action.target).let { if (it.ok) null else it.code }
                            }
                            if (failure == null) {
                                hideRefundedTarget = null
                                onChanged()
                            } else statusMessage = failureText(en, failure)
                            busy = false
                        } else {
                            hideRefundedTarget = null
                            statusMessage = failureText(en, "owner_changed")
                        }
                    }, enabled = !busy
                ) { Text(localized(en, "Confirmar", "Confirm")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        hideRefundedTarget = null
                    }, enabled = !busy
                ) { Text(localized(en, "Cancelar", "Cancel")) }
            })
    }
    // The trip document actions are shown without a delete-history option, and closing them clears
    // tripDocument.
    tripDocument?.let { action ->
        DriverDocumentActionsR344(action) { tripDocument = null }
    }
    // The report preview stays open until it is closed, and while it is open the panel stays
    // disabled.
    reportDocument?.let { request ->
        ReportSnapshotPreviewR363(
            request = request,
            onClose = { reportDocument = null }
        )
    }
}

/**
 * Builds the guard that every action and dialog checks. It passes when the owner is unchanged in
 * DriverHistoryStore, and it also requires the "reports" access when reports is true. Each call
 * returns a new guard tied to the owner given at that moment.
 */
private fun session(owner: String?, reports: Boolean = false) =
    EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
        DriverHistoryStore.ownerUnchanged(owner) && (!reports || EffectiveAccessRuntime.allows("reports"))
    }

/**
 * Maps writer reason codes to user messages. Related codes share one message, such as the three
 * amount errors or the three stale-record codes, and any code not listed here gets the generic
 * message saying existing records were preserved.
 */
internal fun failureText(en: Boolean, reason: String) = when (reason) {
    "invalid_amount", "amount_exceeded", "over_refund" -> localized(en,
        "Confira o valor devolvido e o recebido ainda disponível.",
        "Review the returned amount and remaining receipt.")
    "refund_attached" -> localized(en,
        "Há estorno vinculado. Use os valores de devolução para conferir este recebimento.",
        "A refund is attached. Review the return amounts for this receipt.")
    "not_fully_refunded" -> localized(en,
        "Para excluir, estorne integralmente todos os recebimentos desta viagem.",
        "To delete, fully refund all receipts for this trip.")
    "persist_unconfirmed", "persist_failed" -> localized(en,
        "A gravação não foi confirmada. Reabra a Carteira antes de repetir.",
        "Saving could not be confirmed. Reopen Wallet before retrying.")
    "invalid_date" -> localized(en,
        "Confira a data: o recebimento deve ser posterior ao aceite e não pode estar no futuro.",
        "Check the date: receipt must follow acceptance and cannot be in the future.")
    "owner_changed" -> localized(en, "Sua sessão mudou. Reabra a Carteira.",
        "Your session changed. Reopen Wallet.")
    "stale_offer", "stale_quote", "stale_receipt" -> localized(en,
        "O registro foi atualizado. Selecione-o novamente.",
        "The record changed. Select it again.")
    "already_received" -> localized(en,
        "O recebimento já existe. Reabra a Carteira para conferir.",
        "The receipt already exists. Reopen Wallet to review it.")
    else -> localized(en,
        "Não foi possível confirmar esta seleção. Os registros existentes foram preservados.",
        "Unable to confirm this selection. Existing records were preserved.")
}

/**
 * Opens either a snapshot preview or a generated wallet document for the report. The report guard
 * requires the "reports" access on top of an unchanged owner.
 */
private fun exportReport(
    owner: String?,
    en: Boolean,
    onStatus: (String) -> Unit,
    onReportDocument: (ReportRequestR363) -> Unit,
    decisions: List<DecisionHistoryEntry>,
    onDocument: (DriverDocumentInvocationR344) -> Unit,
    report: FinancialPeriodReport,
    selected: List<FinancialPeriodDetail>? = null,
    filter: FinancialReportFilter = FinancialReportFilter.ALL
) {
    // Missing access, whether from a null owner or a failed guard, only sets a status message, so
    // no document state is set.
    val guard = session(owner, reports = true)
    if (owner == null || !guard()) {
        onStatus(localized(en, "Atualize seu acesso para abrir o relatório.",
            "Refresh your access to open the report."))
        return
    }
    // An unfiltered report of the whole period opens as a receipts snapshot.
    if (selected == null && filter == FinancialReportFilter.ALL) {
        // The guard goes along with the request, so the preview can check the session itself.
        onReportDocument(
            ReportRequestR363(
                owner = owner,
                range = report.range,
                kind = ReportKindR363.RECEIPTS,
                allowed = guard
            )
        )
        return
    }
    // Any exception while building the document is shown as a changed selection. On success the
    // guard is checked again, and if it fails the document is dropped without a message.
    runCatching {
        UnifiedWalletDocumentsR344.wallet(report, decisions, selected, filter, en)
    }.onSuccess { pdf ->
        if (guard()) onDocument(DriverDocumentInvocationR344(owner, pdf, guard))
    }.onFailure {
        onStatus(localized(en, "A seleção mudou. Reabra o relatório.",
            "The selection changed. Reopen the report."))
    }
}

/**
 * Collects one received amount per target, a single receipt time and an acknowledgement, then
 * turns them into one request per target.
 */
@Composable
private fun WalletReceiptDialogR344(
    action: WalletReceiptInvocationR344,
    onClose: () -> Unit,
    onSave: (List<UnifiedWalletReceiptRulesR344.Request>) -> Unit,
    busy: Boolean
) {
    val en = LocalAppLanguage.current == "en"
    // Holds the text typed for each target, keyed by financialId. It starts empty because the
    // offer never prefills the field.
    var amounts by remember(action) { mutableStateOf(emptyMap<String, String>()) }
    // Request ids are made once per action, so repeated saves from the same dialog after a failure
    // send the same id for each target.
    val requestIds = remember(action) {
        action.targets.associate { it.financialId to UUID.randomUUID().toString() }
    }
    // Defaults to the moment the dialog opens and can be changed with the date-time field.
    var receivedAt by remember(action) { mutableLongStateOf(System.currentTimeMillis()) }
    var acknowledged by remember(action) { mutableStateOf(false) }
    // parsed is recomputed on every recomposition and follows the order of targets, which lets the
    // confirm click index it by position. Every target needs non-null cents. For example, at
    // 10:00:00 a receipt time of 10:00:45 passes, while 10:01:30 keeps the button disabled.
    val parsed = action.targets.map { FinanceMoneyR325.parse(amounts[it.financialId].orEmpty()) }
    // The receipt time may lie at most one minute in the future.
    val canConfirm = parsed.all { it.cents != null } && acknowledged &&
            receivedAt <= System.currentTimeMillis() + 60_000
    // The confirm button rechecks action.allowed() and closes the dialog when it fails. The
    // cents!! in that click reads values that canConfirm has already required to be non-null.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(localized(en, "Conferir recebimento", "Confirm receipt")) },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    localized(en,
                        "Informe o valor efetivamente recebido em cada corrida.",
                        "Enter the amount actually received for each ride."),
                    style = MaterialTheme.typography.bodySmall)
                action.targets.forEach { target ->
                    Text(FinancialPeriodPresentation.provider(target.row.detail, en),
                        style = MaterialTheme.typography.titleSmall)
                    // A missing offer is shown as a dash. The offer is shown for reference only
                    // and never fills the received amount.
                    val offeredAmount = target.offeredAmount?.let(DisplayAmounts::money) ?: "—"
                    Text(localized(en, "Ofertado: ", "Offered: ") + offeredAmount,
                        style = MaterialTheme.typography.bodySmall)
                    // A target whose text does not parse to cents keeps confirmation disabled.
                    RefinedDecimal(
                        label = localized(en, "Valor recebido · R$", "Received amount · BRL"),
                        value = amounts[target.financialId].orEmpty(),
                        onChange = { amounts = amounts + (target.financialId to it) },
                        help = localized(en,
                            "Digite somente o valor que recebeu. A oferta não preenche este campo.",
                            "Enter only the amount received. The offer does not fill this field."),
                        format = RefinedNumberFormat.MONEY)
                }
                // The chosen time is not bounded here beyond the one-minute future check in
                // canConfirm. The writer returns "invalid_date" when the time comes before
                // acceptance or lies in the future.
                AgendaDateTimeField(
                    label = localized(en, "Data e hora do recebimento", "Receipt date and time"),
                    value = receivedAt,
                    onChange = { receivedAt = it })
                Row(verticalAlignment = Alignment.Top) {
                    // The acknowledgement can't change while a save runs, and confirmation needs
                    // it checked.
                    Checkbox(checked = acknowledged, onCheckedChange = { acknowledged = it }, enabled = !busy)
                    Text(localized(en,
                        "Confirmo a realização das corridas e os recebimentos informados.",
                        "I confirm the rides occurred and the received amounts entered."),
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!action.allowed()) onClose()
                    else onSave(action.targets.mapIndexed { index, target ->
                        UnifiedWalletReceiptRulesR344.Request(
                            target,
                            parsed[index].cents!!,
                            receivedAt,
                            requestIds.getValue(target.financialId)
                        )
                    })
                },
                enabled = canConfirm && !busy
            ) { Text(localized(en, "Conferir recebimento", "Confirm receipt")) }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text(localized(en, "Cancelar", "Cancel")) } })
}

/**
 * Shows the offer card captured for the row's decision: the single image still linked to it opens
 * in the viewer; otherwise the message says none is available.
 */
private suspend fun restoreRowDecision(guard: () -> Boolean, busy: MutableState<Boolean>, prefs: android.content.SharedPreferences, owner: String, row: UnifiedWalletRowR342, context: android.content.Context, en: Boolean, message: MutableState<String>) {
    busy.value = true
    val uri = findImageUri(context, prefs, owner, row, guard)
    busy.value = false
    val opened = uri != null && guard() && runCatching {
        context.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(android.net.Uri.parse(uri), "image/*")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.isSuccess
    if (!opened) message.value = localized(en, "Imagem do cartão indisponível para esta corrida.", "The offer image is unavailable for this ride.")
}
