/*
 * Builds the report preview screen for one export session: a header, the report title and period,
 * six action buttons, a status area, and either a hint or the rendered pages with zoom controls.
 * Actions either call the session directly (preview, share, print, close) or go through pick
 * helpers that receive the pending-state slot and file-picker launcher for PDF, Excel or CSV.
 * Every action button is disabled while the session is busy or revoked, or while a picker is
 * pending. Zoom is state owned by the caller and shared between the zoom buttons and the page
 * list. A shortcut bar repeats three of the actions.
 */
package br.com.calvizo.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.Pair

/**
 * The caller owns zoom and the three pending slots, so their values outlive this composable;
 * pickerPending is a plain flag that the caller must pass in again on each recomposition.
 */
@Composable
internal fun ReportPreviewActionsR363(
    session: ReportExportSessionR363,
    document: ReportDocumentR363,
    pdfPicker: ManagedActivityResultLauncher<String, Uri?>,
    excelPicker: ManagedActivityResultLauncher<String, Uri?>,
    csvPicker: ManagedActivityResultLauncher<String, Uri?>,
    pendingPdf: MutableState<Pair<ReportExportSessionR363, Long>?>,
    pendingExcel: MutableState<Pair<ReportExportSessionR363, Long>?>,
    pendingCsv: MutableState<Pair<ReportExportSessionR363, Long>?>,
    onClose: () -> Unit,
    owner: String,
    zoom: MutableState<Float>,
    pickerPending: Boolean,
) {
    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Back closes the session before calling onClose, so leaving the screen this way also
        // shuts the session down.
        PageBrandHeaderR375(
            onBack = { session.close(); onClose() },
        )
        Text(document.kind.title, style = MaterialTheme.typography.titleLarge)
        Text(document.periodLabel, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DriveMaxOutlinedButton(
                modifier = Modifier.weight(1f).testTag("report-preview-open-r363"),
                onClick = { session.preview() },
                enabled = !session.busy && !session.revoked && !pickerPending,
            ) { Text("Visualizar") }
            // The PDF pick helper gets the pickerPending flag, the session, the PDF pending slot,
            // its launcher and the document; the Excel and CSV buttons below pass the same
            // arguments with their own slot and launcher.
            DriveMaxOutlinedButton(
                modifier = Modifier.weight(1f).testTag("report-save-pdf-r363"),
                onClick = { reportPreviewR363PickPdf(pickerPending, session, pendingPdf, pdfPicker, document) },
                enabled = !session.busy && !session.revoked && !pickerPending,
            ) { Text("Salvar PDF") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Besides the shared guard, sharing also needs session.hasSavedPdf, so the button
            // stays off until a PDF has been saved.
            DriveMaxOutlinedButton(
                modifier = Modifier.weight(1f).testTag("report-share-pdf-r363"),
                onClick = { session.sharePdf() },
                enabled = !session.busy && !session.revoked && !pickerPending && session.hasSavedPdf,
            ) { Text("Compartilhar") }
            DriveMaxOutlinedButton(
                modifier = Modifier.weight(1f).testTag("report-print-r363"),
                onClick = { session.print() },
                enabled = !session.busy && !session.revoked && !pickerPending,
            ) { Text("Imprimir") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DriveMaxOutlinedButton(
                modifier = Modifier.weight(1f).testTag("report-excel-r363"),
                onClick = { reportPreviewR363PickExcel(pickerPending, session, pendingExcel, excelPicker, document) },
                enabled = !session.busy && !session.revoked && !pickerPending,
            ) { Text("Excel") }
            DriveMaxOutlinedButton(
                modifier = Modifier.weight(1f).testTag("report-csv-r363"),
                onClick = { reportPreviewR363PickCsv(pickerPending, session, pendingCsv, csvPicker, document) },
                enabled = !session.busy && !session.revoked && !pickerPending,
            ) { Text("CSV") }
        }
        // The progress bar uses the same busy flag that disables the buttons, so it is visible
        // exactly while actions are blocked for that reason.
        if (session.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // An empty message hides the status line completely; the test tag lets UI tests read the
        // status text.
        if (session.message.isNotEmpty()) {
            Text(session.message, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("report-status-r363"))
        }
        // With no rendered pages, weight(1f) makes the hint box fill the leftover height, which
        // keeps the shortcut bar at the bottom of the column.
        if (session.images.isEmpty()) {
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "Visualize o PDF para conferir as páginas. O mesmo documento será salvo e impresso.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Zoom moves in steps of 0.25 and is clamped to the range 1 to 3; for example, 1.0
                // minus a step stays 1.0, and 2.75 plus a step gives 3.0, after which further
                // presses stay at 3.0.
                TextButton(onClick = { zoom.value = (zoom.value - 0.25f).coerceAtLeast(1f) }) { Icon(Icons.Outlined.Remove, "Diminuir zoom") }
                // The label truncates toward zero, so zoom 1.25 shows "125%".
                Text("${(zoom.value * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { zoom.value = (zoom.value + 0.25f).coerceAtMost(3f) }) { Icon(Icons.Outlined.Add, "Aumentar zoom") }
            }
            // BoxWithConstraints supplies maxWidth, the width available here, so at zoom 1 each
            // page exactly fills the area's width.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                ReportPreviewPages(
                    maxWidth = maxWidth,
                    zoom = zoom.value,
                    images = session.images,
                    title = document.kind.title,
                )
            }
        }
        // The bar is hidden while a picker is pending or the session is revoked. The scope key
        // joins owner and file name, so each owner and document pair gets its own key. Its actions
        // repeat Visualizar, Salvar PDF and Imprimir with the same enable guard; share, Excel and
        // CSV appear only as buttons.
        PageShortcutR361(
            label = "Ações da prévia do relatório",
            visible = !pickerPending && !session.revoked,
            scopeKey = "report-preview-r375:$owner:${document.filename}",
            actions = listOf(
                PageShortcutActionR361("visualize", "Visualizar", Icons.Outlined.Visibility, !session.busy && !session.revoked && !pickerPending, onClick = { session.preview() }),
                PageShortcutActionR361("pdf", "Salvar PDF", Icons.Outlined.FileDownload, !session.busy && !session.revoked && !pickerPending, onClick = { reportPreviewR363PickPdf(pickerPending, session, pendingPdf, pdfPicker, document) }),
                PageShortcutActionR361("print", "Imprimir", Icons.Outlined.Print, !pickerPending && !session.busy && !session.revoked, onClick = { session.print() }),
            ),
        )
    }
}

/**
 * The rendered PDF pages one below the other, each as wide as the area times the zoom; wider
 * pages scroll sideways.
 */
@Composable
private fun ReportPreviewPages(maxWidth: androidx.compose.ui.unit.Dp, zoom: Float, images: List<android.graphics.Bitmap>, title: String) {
    // Both scroll states are remembered here, so the scroll position resets whenever this
    // composable leaves composition. At zoom 2, each page is twice the visible width, and
    // horizontal scrolling reaches its right half.
    Column(
        Modifier.fillMaxSize().verticalScroll(androidx.compose.foundation.rememberScrollState()).horizontalScroll(androidx.compose.foundation.rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The page number is 1-based in both the description and the tag; for example, the second
        // of five pages is described as "title · 2/5" and tagged "report-preview-page-2".
        images.forEachIndexed { index, page ->
            androidx.compose.foundation.Image(
                bitmap = page.asImageBitmap(),
                contentDescription = "$title · ${index + 1}/${images.size}",
                modifier = Modifier.width(maxWidth * zoom).testTag("report-preview-page-${index + 1}"),
            )
        }
    }
}
