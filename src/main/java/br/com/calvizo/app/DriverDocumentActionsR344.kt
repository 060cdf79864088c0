/*
 * Shows a dialog that lets the driver print a report or save it as CSV or Excel through the system
 * document picker. Every action first passes current(), which requires the invocation to be
 * allowed, the history owner unchanged and "reports" access granted. An export stores the
 * invocation and its kind in pending, opens a create-document picker, and the picker's callback
 * clears pending, checks again and hands the bytes to writeP361 on a coroutine. The busy and
 * pending flags disable the action buttons so only one export is in flight. A non-null
 * initialAction starts as soon as the dialog is composed.
 */
package br.com.calvizo.app

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun DriverDocumentActionsR344(
    invocation: DriverDocumentInvocationR344,
    initialAction: DriverDocumentActionR361? = null,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val en = LocalAppLanguage.current == "en"
    // Invocation and export kind waiting for the user to pick a target document.
    var pending by remember(invocation) {
        mutableStateOf<Pair<DriverDocumentInvocationR344, String>?>(null)
    }
    // Keying busy and message to invocation resets them whenever a different report is shown.
    var busy by remember(invocation) { mutableStateOf(false) }
    var message by remember(invocation) { mutableStateOf("") }

    // Re-evaluated at each step rather than cached, because session, owner or access can change
    // while the picker or printer is open.
    fun current(request: DriverDocumentInvocationR344): Boolean =
        request.allowed() &&
            DriverHistoryStore.ownerUnchanged(request.owner) &&
            EffectiveAccessRuntime.allows("reports")

    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri ->
        val request = pending
        // Cleared before any check so that a cancelled picker, which delivers a null uri, still
        // re-enables the buttons.
        pending = null
        // The kind check keeps this launcher from writing a request that was meant for the Excel
        // launcher; the session is checked again because time has passed while the picker was
        // open.
        if (uri != null && request?.second == "csv" && current(request.first)) {
            scope.launch {
                // The bytes lambda ignores the kind argument, since this launcher only ever writes
                // CSV encoded as UTF-8.
                writeP361(busy = { busy = it }, request = request, context = context, uri = uri, en = en, message = { message = it }) { invocation, _ ->
                    UnifiedWalletDocumentsR344.csv(invocation.document).toByteArray(Charsets.UTF_8)
                }
            }
        }
    }

    val excelLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        ),
    ) { uri ->
        val request = pending
        pending = null
        if (uri != null && request?.second == "xlsx" && current(request.first)) {
            scope.launch {
                writeP361(busy = { busy = it }, request = request, context = context, uri = uri, en = en, message = { message = it }) { invocation, _ ->
                    UnifiedWalletDocumentsR344.excel(invocation.document)
                }
            }
        }
    }

    fun start(action: DriverDocumentActionR361) {
        // Ignores repeat taps and a second initialAction while an export is waiting for the picker
        // or writing.
        if (busy || pending != null) return
        if (!current(invocation)) {
            message = localized(
                en,
                "Sua sessão ou acesso mudou. Reabra o relatório.",
                "Your session or access changed. Reopen the report.",
            )
            return
        }
        when (action) {
            DriverDocumentActionR361.PRINT ->
                runCatching {
                    // Printing needs an Activity; if the context is not one, the error is caught
                    // by runCatching and shown as the printing-unavailable message.
                    val activity = context as? Activity ?: error("Activity unavailable")
                    DecisionHistoryPrinting.print(
                        context = activity,
                        title = invocation.document.title,
                        lines = UnifiedWalletDocumentsR344.printLines(invocation.document),
                        header = "DRIVEMAX · ${invocation.document.title.uppercase()}",
                        footer = localized(
                            en,
                            "Valores registrados pelo motorista",
                            "Driver-recorded values",
                        ),
                        structured = true,
                    ) { current(invocation) }
                }.onFailure {
                    message = localized(en, "Impressão indisponível.", "Printing unavailable.")
                }
            DriverDocumentActionR361.CSV -> {
                // pending is set before launching so the result callback can match it; for a
                // document filename "report" the picker suggests "report.csv".
                pending = invocation to "csv"
                csvLauncher.launch("${invocation.document.filename}.csv")
            }
            DriverDocumentActionR361.EXCEL -> {
                pending = invocation to "xlsx"
                excelLauncher.launch("${invocation.document.filename}.xlsx")
            }
        }
    }

    // Runs again if invocation or initialAction changes; start's own guards drop the call while an
    // export is busy or pending.
    LaunchedEffect(invocation, initialAction) {
        initialAction?.let(::start)
    }

    // The dialog cannot be dismissed or closed while a write is running, but it can be closed
    // while the picker is still pending.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(onClick = onClose, enabled = !busy) {
                Text(localized(en, "Fechar", "Close"))
            }
        },
        title = { Text(invocation.document.title) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Text(
                    localized(
                        en,
                        "O relatório usa o mesmo período e os mesmos registros da consulta.",
                        "The report uses the same period and records as the current view.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                DriveMaxOutlinedButton(
                    onClick = { start(DriverDocumentActionR361.PRINT) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && pending == null,
                ) { Text(localized(en, "Imprimir / PDF", "Print / PDF")) }
                DriveMaxOutlinedButton(
                    onClick = { start(DriverDocumentActionR361.CSV) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && pending == null,
                ) { Text(localized(en, "Salvar CSV", "Save CSV")) }
                DriveMaxOutlinedButton(
                    onClick = { start(DriverDocumentActionR361.EXCEL) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && pending == null,
                ) { Text(localized(en, "Salvar Excel", "Save Excel")) }
                // Blank means nothing to report, so no status line is drawn.
                if (message.isNotBlank()) {
                    Text(message, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * Writes the export's bytes to the picked document off the main thread; busy covers the whole
 * write, and the message tells whether the file was saved. A changed session writes nothing.
 */
private suspend fun writeP361(
    busy: (Boolean) -> Unit,
    request: Pair<DriverDocumentInvocationR344, String>,
    context: android.content.Context,
    uri: android.net.Uri,
    en: Boolean,
    message: (String) -> Unit,
    bytes: (DriverDocumentInvocationR344, String) -> ByteArray,
) {
    // busy is raised on the caller's thread before switching to IO, so the buttons lock for the
    // whole write.
    busy(true)
    val saved = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        runCatching {
            // A failed check, a failed export or a failed write all end up as saved = false,
            // because runCatching catches the exception.
            check(request.first.allowed())
            val data = bytes(request.first, request.second)
            // Mode "wt" truncates an existing document before writing; a null stream from the
            // resolver fails checkNotNull and counts as not saved.
            checkNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { it.write(data) }
        }.isSuccess
    }
    // Reached after both success and failure, so busy is always lowered once the write ends
    // normally.
    busy(false)
    message(if (saved) localized(en, "Arquivo salvo.", "File saved.") else localized(en, "Não foi possível salvar o arquivo.", "The file could not be saved."))
}
