/*
 * Generates, previews, saves, shares and prints one report snapshot, and ties every asynchronous
 * step to a ticket and a session guard. begin() issues a ticket, marks the session busy and starts
 * a 250 ms main-thread watch. Each operation then runs in a coroutine that rechecks that ticket
 * and the guard around every I/O step, and ends through finish() or failed(). The rendered PDF
 * bytes are cached once and reused by preview, save and print. Sharing is allowed only after a
 * save, and only when the destination's length and SHA-256 still match what was written. revoke()
 * and close() advance the ticket and drop all cached output.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns report artifact generation separately from the Compose screen. Every
 * asynchronous operation uses a monotonic ticket; close/revocation changes the
 * ticket before workers and callbacks publish results.
 */
internal class ReportExportSessionR363(
    private val context: Context,
    private val scope: CoroutineScope,
    owner: String,
    supplied: ReportDocumentR363,
    allowed: () -> Boolean
) {
    /**
     * Records the last successful PDF save: destination, SHA-256 of the written bytes and their
     * count, so sharePdf can detect a changed or truncated file.
     */
    private data class SavedPdf(val uri: Uri, val hash: ByteArray, val bytes: Int)

    /**
     * Rebuilds every list with toList/map, so later changes to the caller's lists cannot alter
     * what this session exports.
     */
    val document: ReportDocumentR363 = supplied.copy(
        metrics = supplied.metrics.toList(),
        summaryGroups = supplied.summaryGroups.map { it.copy(fields = it.fields.toList()) },
        detailGroups = supplied.detailGroups.map { it.copy(fields = it.fields.toList()) },
        columns = supplied.columns.toList(),
        rows = supplied.rows.map { row -> row.copy(cells = row.cells.toList()) },
        notes = supplied.notes.toList()
    )
    /**
     * The lambda requires the caller's flag, an unchanged history owner and "reports" access, all
     * together; it is evaluated through current().
     */
    private val sessionGuard = EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
        allowed() && DriverHistoryStore.ownerUnchanged(owner) && EffectiveAccessRuntime.allows("reports")
    }
    /**
     * Main-looper handler that drives the watch loop.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Volatile because IO-dispatcher workers read these through requireCurrent while the main
     * thread changes them.
     */
    @Volatile private var closed = false
    @Volatile private var ticket = 0L
    /**
     * Kept so revoke() and close() can cancel the running coroutine.
     */
    private var worker: Job? = null
    private var printAdapter: ReportPrintAdapterR363? = null
    private var printJob: PrintJob? = null
    /**
     * Cached PDF output from pdf(); cleared on revoke and close.
     */
    private var pdfBytes: ByteArray? = null
    private var savedPdf: SavedPdf? = null

    /**
     * Compose state read by the screen; only this class writes it.
     */
    var busy by mutableStateOf(false)
        private set
    var revoked by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    var images by mutableStateOf<List<Bitmap>>(emptyList())
        private set
    var hasSavedPdf by mutableStateOf(false)
        private set

    /**
     * Polls the guard every 250 ms while the session is open and revokes on the first failed
     * check; revoke removes the callback, so the loop stops there.
     */
    private val watch = object : Runnable {
        override fun run() {
            if (closed) return
            if (!current()) { revoke(); return }
            handler.postDelayed(this, 250)
        }
    }

    /**
     * A guard that throws counts as not current.
     */
    private fun current(): Boolean = !closed && runCatching { sessionGuard() }.getOrDefault(false)
    private fun current(id: Long): Boolean = id == ticket && current()
    /**
     * Thrown inside workers; launch() turns it into failed(), which ignores stale ids.
     */
    private fun requireCurrent(id: Long) {
        if (!current(id)) throw IllegalStateException("Sua sessão mudou. Reabra o relatório.")
    }

    /**
     * Returns null when an operation is running, the session is closed or the guard fails (the
     * last also revokes). Otherwise it advances the ticket, so ids held by older work go stale.
     * For example, ticket 3 becomes 4, and a worker still holding 3 fails current(3).
     */
    fun begin(): Long? {
        if (busy || closed) return null
        if (!current()) { revoke(); return null }
        ticket++
        busy = true
        message = ""
        // Removing before posting keeps at most one watch loop queued.
        handler.removeCallbacks(watch)
        handler.post(watch)
        return ticket
    }

    /**
     * Reports an error only for the current ticket, then advances it so late callbacks from this
     * operation, such as the print adapter's, are ignored.
     */
    fun failed(id: Long, text: String) {
        if (id != ticket || closed) return
        if (!current()) { revoke(); return }
        ticket++
        printAdapter?.cancel()
        printJob?.cancel()
        printAdapter = null
        printJob = null
        busy = false
        message = text
    }

    /**
     * A mismatch here, whether a stale ticket or a failed guard, revokes the session unless it is
     * already closed.
     */
    private fun finish(id: Long, text: String) {
        if (!current(id)) { if (!closed) revoke(); return }
        busy = false
        message = text
    }

    /**
     * Advances the ticket first, so workers fail their next requireCurrent, then discards every
     * artifact and shows the reopen message; it does not set closed.
     */
    private fun revoke() {
        ticket++
        revoked = true
        worker?.cancel()
        printAdapter?.cancel()
        printJob?.cancel()
        printAdapter = null
        printJob = null
        pdfBytes = null
        savedPdf = null
        hasSavedPdf = false
        images = emptyList()
        busy = false
        message = "Sua sessão ou acesso mudou. Feche e reabra o relatório."
        handler.removeCallbacks(watch)
    }

    /**
     * Setting closed first makes current() false everywhere before cancellation; the Compose busy
     * and message values are left as they are.
     */
    fun close() {
        if (closed) return
        closed = true
        ticket++
        handler.removeCallbacks(watch)
        worker?.cancel()
        printAdapter?.cancel()
        printJob?.cancel()
        printAdapter = null
        printJob = null
        pdfBytes = null
        savedPdf = null
        images = emptyList()
    }

    /**
     * Returns the cached bytes when present. Otherwise it renders on IO and validates the result
     * by opening it: the page count must equal document.pageCount, and non-statement reports must
     * have 1 or 2 pages. A failed check throws, and launch() reports it.
     */
    private suspend fun pdf(id: Long): ByteArray {
        requireCurrent(id)
        pdfBytes?.let { return it }
        val result = withContext(Dispatchers.IO) {
            requireCurrent(id)
            val bs = ReportPdfR363.bytes(context, document) { current(id) }
            withRenderer(bs, id) {
                check(
                    it.pageCount == document.pageCount &&
                        (document.kind == ReportKindR363.STATEMENT || it.pageCount in 1..2)
                )
            }
            bs
        }
        // Rechecked after the IO switch so a stale ticket never fills the cache.
        requireCurrent(id)
        pdfBytes = result
        return result
    }

    /**
     * Copies the bytes to a cache temp file because PdfRenderer needs a file descriptor; the file
     * is deleted in finally even when rendering or the check throws.
     */
    private fun <T> withRenderer(bytes: ByteArray, id: Long, block: (PdfRenderer) -> T): T {
        requireCurrent(id)
        val file = File.createTempFile("drivemax-report-r363-", ".pdf", context.cacheDir)
        try {
            file.outputStream().use { it.write(bytes) }
            requireCurrent(id)
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // If the renderer constructor throws, the descriptor is closed here before rethrowing.
            val renderer = try { PdfRenderer(descriptor) } catch (error: Exception) { descriptor.close(); throw error }
            return renderer.use {
                requireCurrent(id)
                block(it)
            }
        } finally {
            file.delete()
        }
    }

    /**
     * Stores the job so it can be cancelled. Cancellation is rethrown rather than reported. Any
     * other Exception, including failed guards and checks, becomes failed(id, error).
     */
    private fun launch(id: Long, error: String, action: suspend () -> Unit) {
        worker = scope.launch {
            try {
                requireCurrent(id)
                action()
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                failed(id, error)
            }
        }
    }

    fun preview() {
        val id = begin() ?: return
        launch(
            id,
            if (document.kind == ReportKindR363.STATEMENT)
                "Não foi possível preparar o extrato. Confira o período e tente novamente."
            else
                "Não foi possível preparar um PDF legível em até duas folhas. Confira o período e os grupos."
        ) {
            val bytes = pdf(id)
            val pages = withContext(Dispatchers.IO) {
                withRenderer(bytes, id) { renderer ->
                    val indexes = if (document.kind == ReportKindR363.STATEMENT) (0 until minOf(renderer.pageCount, 2)) else (0 until renderer.pageCount)
                    indexes.map { index ->
                        requireCurrent(id)
                        renderer.openPage(index).use { page ->
                            val width = 1100
                            // Fixed 1100 px width with height scaled by page aspect, using Long to
                            // avoid Int overflow. For A4 at 595×842 points this gives 1100*842/595
                            // = 1556 px.
                            Bitmap.createBitmap(width, ((width.toLong() * page.height) / page.width).toInt(), Bitmap.Config.ARGB_8888).apply {
                                // Filled white first so pages without a painted background do not
                                // render transparent.
                                eraseColor(Color.WHITE)
                                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                    }
                }
            }
            requireCurrent(id)
            images = pages
            // For a 5-page statement with 2 preview pages, this reports "2 de 5".
            finish(
                id,
                if (document.kind == ReportKindR363.STATEMENT && document.pageCount > pages.size)
                    "Prévia: ${pages.size} de ${document.pageCount} folhas. O PDF salvo e a impressão incluem todas as folhas."
                else "${pages.size} folha(s) A4. Prévia do mesmo PDF que será salvo."
            )
        }
    }

    /**
     * Copies in 32 KiB chunks, checking coroutine cancellation and the ticket around every read
     * and write, so a revoked session stops mid-file; whatever was already written stays at the
     * destination.
     */
    private suspend fun copy(input: InputStream, output: OutputStream, id: Long) {
        val buffer = ByteArray(32 * 1024)
        while (true) {
            currentCoroutineContext().ensureActive()
            requireCurrent(id)
            val count = input.read(buffer)
            if (count < 0) break
            requireCurrent(id)
            output.write(buffer, 0, count)
        }
        requireCurrent(id)
        output.flush()
        requireCurrent(id)
    }

    /**
     * Takes an id from an earlier begin(). A null uri ends that operation with an empty message.
     */
    fun savePdf(uri: Uri?, id: Long) {
        if (!current(id)) { if (!closed) revoke(); return }
        if (uri == null) { finish(id, ""); return }
        // Cleared before writing, so a partially written file can never be shared.
        savedPdf = null
        hasSavedPdf = false
        launch(id, "Não foi possível concluir o PDF. O arquivo no destino pode estar incompleto; não será compartilhado.") {
            val bytes = pdf(id)
            withContext(Dispatchers.IO) {
                requireCurrent(id)
                // "wt" opens for writing and truncates any existing content at the destination.
                val stream = context.contentResolver.openOutputStream(uri, "wt") ?: throw IllegalStateException("Destino indisponível")
                stream.use { output -> ByteArrayInputStream(bytes).use { input -> copy(input, output, id) } }
                requireCurrent(id)
            }
            requireCurrent(id)
            // Hashes the exact bytes written so sharePdf can compare them against what the
            // destination holds later.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            savedPdf = SavedPdf(uri, digest, bytes.size)
            hasSavedPdf = true
            finish(id, "PDF salvo no local escolhido.")
        }
    }

    fun saveExcel(uri: Uri?, id: Long) {
        if (!current(id)) { if (!closed) revoke(); return }
        if (uri == null) { finish(id, ""); return }
        launch(id, "Não foi possível concluir a planilha. Confira o destino do arquivo.") {
            withContext(Dispatchers.IO) {
                requireCurrent(id)
                // The logo is read from raw resources on every save and passed into the workbook
                // builder.
                val logo = context.resources.openRawResource(R.raw.drivemax_report_impulso_logo_r365).use { it.readBytes() }
                val bytes = ReportWorkbookR363.bytes(document, logo)
                requireCurrent(id)
                val stream = context.contentResolver.openOutputStream(uri, "wt") ?: throw IllegalStateException("Destino indisponível")
                stream.use { output -> ByteArrayInputStream(bytes).use { input -> copy(input, output, id) } }
            }
            finish(id, "Excel salvo com o resumo e todos os lançamentos do filtro.")
        }
    }

    /**
     * Same flow as saveExcel, without the logo.
     */
    fun saveCsv(uri: Uri?, id: Long) {
        if (!current(id)) { if (!closed) revoke(); return }
        if (uri == null) { finish(id, ""); return }
        launch(id, "Não foi possível concluir o CSV. Confira o destino do arquivo.") {
            withContext(Dispatchers.IO) {
                requireCurrent(id)
                val bytes = ReportCsvR363.bytes(document)
                requireCurrent(id)
                val stream = context.contentResolver.openOutputStream(uri, "wt") ?: throw IllegalStateException("Destino indisponível")
                stream.use { output -> ByteArrayInputStream(bytes).use { input -> copy(input, output, id) } }
            }
            finish(id, "CSV salvo com todos os lançamentos do filtro.")
        }
    }

    /**
     * Does nothing until a PDF has been saved in this session, then starts a new ticket.
     */
    fun sharePdf() {
        val saved = savedPdf ?: return
        val id = begin() ?: return
        launch(id, "O PDF não está disponível ou foi alterado. Salve-o novamente antes de compartilhar.") {
            withContext(Dispatchers.IO) {
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                requireCurrent(id)
                val stream = context.contentResolver.openInputStream(saved.uri) ?: throw IllegalStateException("PDF indisponível")
                stream.use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        requireCurrent(id)
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count.toLong()
                        // Stops reading as soon as the file exceeds the recorded size.
                        check(total <= saved.bytes)
                        digest.update(buffer, 0, count)
                    }
                }
                // Length and constant-time hash comparison must both match, or the share fails
                // with the save-again message.
                check(total == saved.bytes.toLong() && MessageDigest.isEqual(saved.hash, digest.digest()))
            }
            requireCurrent(id)
            val intent = Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, saved.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting clipData lets the read-permission flag cover the URI for the app chosen in
            // the chooser.
            intent.clipData = ClipData.newRawUri(document.filename, saved.uri)
            context.startActivity(Intent.createChooser(intent, "Compartilhar PDF"))
            finish(id, "Escolha o aplicativo para compartilhar o PDF salvo.")
        }
    }

    fun print() {
        val id = begin() ?: return
        launch(id, "Não foi possível abrir a impressão. Confira o relatório e tente novamente.") {
            val bytes = pdf(id)
            requireCurrent(id)
            var activityContext: Context = context
            // Unwraps ContextWrapper layers until an Activity is found, stopping if a wrapper
            // returns itself as its base.
            while (activityContext is ContextWrapper && activityContext !is Activity) {
                activityContext = activityContext.baseContext.takeIf { it !== activityContext } ?: break
            }
            val activity = activityContext as? Activity ?: throw IllegalStateException("Activity indisponível")
            // The completion callback clears the print references and finishes only while this
            // ticket is still current.
            val adapter = ReportPrintAdapterR363(context, scope, document, bytes, { current(id) }) {
                if (current(id)) {
                    printJob = null
                    printAdapter = null
                    finish(id, "Solicitação de impressão finalizada.")
                }
            }
            // Stored before print() so revoke, close or failed can cancel the adapter and job.
            printAdapter = adapter
            val manager = activity.getSystemService(Activity.PRINT_SERVICE) as? PrintManager
                ?: throw IllegalStateException("Impressão indisponível")
            requireCurrent(id)
            // Requests A4 with no margins.
            printJob = manager.print(document.kind.title, adapter, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build())
        }
    }
}
