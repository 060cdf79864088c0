/*
 * Shows a report preview dialog and sends its print, preview, PDF, Excel and CSV actions through a
 * ReportExportSessionR363 built once per owner and document pair. Each of the three file exports
 * has its own pending slot. A slot holds the session together with the request id that begin()
 * returned, while a system create-document picker is open. When the picker returns, its callback
 * empties the slot and passes the chosen Uri and request id to the matching save method. The three
 * pick helpers take the same steps: refuse while any slot is filled, claim a request, store it,
 * launch, and undo and report if the launch throws.
 */
package br.com.calvizo.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Dialog

@Composable
internal fun ReportPreviewR363(
    owner: String,
    document: ReportDocumentR363,
    allowed: () -> Boolean,
    initialAction: DriverDocumentActionR361? = null,
    showImmediately: Boolean = false,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The session is remembered only per owner and document, so reading through this state lets it
    // call the newest allowed lambda instead of the one captured when it was created.
    val latestAllowed = rememberUpdatedState(allowed)
    val session = remember(owner, document) {
        ReportExportSessionR363(context, scope, owner, document) { latestAllowed.value() }
    }
    // Keeping the session in the pair means a result saves through the session that began the
    // request, even if a newer session has replaced it since then.
    val pendingPdf = remember { mutableStateOf<Pair<ReportExportSessionR363, Long>?>(null) }
    val pendingExcel = remember { mutableStateOf<Pair<ReportExportSessionR363, Long>?>(null) }
    val pendingCsv = remember { mutableStateOf<Pair<ReportExportSessionR363, Long>?>(null) }
    val pdfPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        pendingPdf.value?.also { pendingPdf.value = null; it.first.savePdf(uri, it.second) }
    }
    val excelPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )
    ) { uri ->
        pendingExcel.value?.also { pendingExcel.value = null; it.first.saveExcel(uri, it.second) }
    }
    val csvPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        pendingCsv.value?.also { pendingCsv.value = null; it.first.saveCsv(uri, it.second) }
    }
    // True while any of the three slots waits for a result, which keeps at most one picker open
    // across all formats.
    val pickerPending = pendingPdf.value != null || pendingExcel.value != null ||
        pendingCsv.value != null
    // Runs again whenever the session or initialAction changes; the pickerPending it reads is the
    // value from the composition that started it.
    LaunchedEffect(session, initialAction) {
        when (initialAction) {
            DriverDocumentActionR361.PRINT -> if (!pickerPending) session.print()
            DriverDocumentActionR361.EXCEL -> reportPreviewR363PickExcel(pickerPending, session, pendingExcel, excelPicker, document)
            DriverDocumentActionR361.CSV -> reportPreviewR363PickCsv(pickerPending, session, pendingCsv, csvPicker, document)
            null -> Unit
        }
    }
    LaunchedEffect(session, showImmediately) {
        // An automatic preview happens only when no initial action was requested.
        if (showImmediately && initialAction == null) session.preview()
    }
    DisposableEffect(session) {
        // The session is closed when the owner or document changes or when this composable leaves
        // the composition.
        onDispose { session.close() }
    }
    // Keyed on the session, so a new document starts again at zoom 1.
    val zoom = remember(session) { mutableStateOf(1f) }
    val childProperties = reportDialogPropertiesR375()

    Dialog(
        onDismissRequest = {
            session.close()
            onClose()
        },
        properties = childProperties
    ) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag("report-preview-r363"),
            shape = MaterialTheme.shapes.large
        ) {
            ReportPreviewActionsR363(
                session = session,
                onClose = onClose,
                document = document,
                pickerPending = pickerPending,
                pdfPicker = pdfPicker,
                owner = owner,
                pendingPdf = pendingPdf,
                excelPicker = excelPicker,
                csvPicker = csvPicker,
                pendingExcel = pendingExcel,
                pendingCsv = pendingCsv,
                zoom = zoom
            )
        }
    }
}

internal fun reportPreviewR363PickPdf(
    pickerPending: Boolean,
    session: ReportExportSessionR363,
    pendingPdf: MutableState<Pair<ReportExportSessionR363, Long>?>,
    pdfPicker: ManagedActivityResultLauncher<String, Uri?>,
    document: ReportDocumentR363
) {
    // begin() returning null means no request id was granted, so nothing is stored or launched.
    if (pickerPending) return
    val request = session.begin() ?: return
    pendingPdf.value = session to request
    // The document filename plus an extension becomes the suggested name, so a filename "x" is
    // offered as "x.pdf".
    if (runCatching { pdfPicker.launch(document.filename + ".pdf") }.isFailure) {
        // Emptying the slot again stops a failed launch from blocking later picks, and the failure
        // is reported against the same request id.
        pendingPdf.value = null
        session.failed(request, "Não foi possível abrir o destino do PDF.")
    }
}

internal fun reportPreviewR363PickExcel(
    pickerPending: Boolean,
    session: ReportExportSessionR363,
    pendingExcel: MutableState<Pair<ReportExportSessionR363, Long>?>,
    excelPicker: ManagedActivityResultLauncher<String, Uri?>,
    document: ReportDocumentR363
) {
    if (pickerPending) return
    val request = session.begin() ?: return
    pendingExcel.value = session to request
    // Follows the same steps as the PDF helper, with the .xlsx suffix and the spreadsheet slot.
    if (runCatching { excelPicker.launch(document.filename + ".xlsx") }.isFailure) {
        pendingExcel.value = null
        session.failed(request, "Não foi possível abrir o destino da planilha.")
    }
}

internal fun reportPreviewR363PickCsv(
    pickerPending: Boolean,
    session: ReportExportSessionR363,
    pendingCsv: MutableState<Pair<ReportExportSessionR363, Long>?>,
    csvPicker: ManagedActivityResultLauncher<String, Uri?>,
    document: ReportDocumentR363
) {
    if (pickerPending) return
    val request = session.begin() ?: return
    pendingCsv.value = session to request
    // Follows the same steps as the PDF helper, with the .csv suffix and the CSV slot.
    if (runCatching { csvPicker.launch(document.filename + ".csv") }.isFailure) {
        pendingCsv.value = null
        session.failed(request, "Não foi possível abrir o destino do CSV.")
    }
}
