/*
 * Adapts a prepared report to the Android print framework. onLayout reports the file name and page
 * count, and onWrite streams the requested pages to the framework's file descriptor on a
 * coroutine. Each write first stops the previous one through cancel, which uses the signal and job
 * kept in fields. The allowed predicate and the ended flag are checked again at each stage, so a
 * session change or onFinish turns pending work into a cancel or a failure. onFinish calls
 * finished after stopping any write.
 */
package br.com.calvizo.app

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportPrintAdapterR363(
    private val context: Context,
    private val scope: CoroutineScope,
    private val document: ReportDocumentR363,
    private val fullPdf: ByteArray,
    private val allowed: () -> Boolean,
    private val finished: () -> Unit
) : PrintDocumentAdapter() {
    private var signal: CancellationSignal? = null
    private var writer: Job? = null
    /**
     * Volatile because onFinish may set it while a write reads it on an IO thread.
     */
    @Volatile private var ended = false

    fun cancel() { signal?.cancel(); writer?.cancel() }

    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellation: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
        if (ended || !allowed()) return callback.onLayoutFailed("Sua sessão mudou. Reabra o relatório.")
        if (cancellation?.isCanceled == true) return callback.onLayoutCancelled()
        // The second argument reports the content as changed only when the old and new attributes
        // differ.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder("${document.filename}.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(document.pageCount).build(),
            oldAttributes != newAttributes
        )
    }

    override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellation: CancellationSignal, callback: WriteResultCallback) {
        // Stops any earlier write, so only one job writes at a time.
        cancel()
        // Keeps the pages inside any requested range and drops indices past the end. With 5 pages
        // and ranges 1-2 and 4-9, this gives {1, 2, 4}.
        val selected = (0 until document.pageCount).filter { page -> pages.any { page >= it.start && page <= it.end } }.toSet()
        if (ended || !allowed() || cancellation.isCanceled || selected.isEmpty()) {
            runCatching { destination.close() }
            return callback.onWriteCancelled()
        }
        // Ensures the callback is answered exactly once, whichever path finishes first.
        val done = AtomicBoolean(false)
        signal = cancellation
        lateinit var job: Job
        job = scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    check(!ended && allowed())
                    // A request that covers every page reuses the full PDF instead of building a
                    // subset.
                    val payload = if (selected.size == document.pageCount) fullPdf else {
                        ReportPdfR363.bytes(context, document, selected) { !ended && allowed() && !cancellation.isCanceled }
                    }
                    ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                        var sent = 0
                        // Writes in chunks of at most 32768 bytes and checks for cancellation and
                        // session changes between chunks. A 70000-byte payload goes out as 32768,
                        // 32768 and 4464 bytes.
                        while (sent < payload.size) {
                            ensureActive()
                            check(!ended && allowed() && !cancellation.isCanceled)
                            val size = min(32768, payload.size - sent)
                            output.write(payload, sent, size)
                            sent += size
                        }
                        output.flush()
                        check(!ended && allowed() && !cancellation.isCanceled)
                    }
                }
                if (done.compareAndSet(false, true)) {
                    // Checked again because a cancellation or session change may arrive during the
                    // write. Finished pages are reported in order, one single-page range each.
                    if (ended || !allowed() || cancellation.isCanceled) callback.onWriteCancelled()
                    else callback.onWriteFinished(selected.sorted().map { PageRange(it, it) }.toTypedArray())
                }
            } catch (error: CancellationException) {
                // This catch must come before the general one, because CancellationException is
                // itself an Exception. Rethrowing keeps the coroutine cancellation propagating.
                if (done.compareAndSet(false, true)) callback.onWriteCancelled()
                throw error
            } catch (_: Exception) {
                // A failed check throws IllegalStateException and ends here as a write failure.
                if (done.compareAndSet(false, true)) callback.onWriteFailed("Não foi possível concluir a impressão.")
            } finally {
                // The listener is removed on the main thread. signal is cleared only if no newer
                // write has replaced it.
                Handler(Looper.getMainLooper()).post { cancellation.setOnCancelListener(null) }
                runCatching { destination.close() }
                if (signal === cancellation) signal = null
            }
        }
        writer = job
        // Answers cancellation when the job was cancelled before its body could answer, such as
        // before it started. done keeps this from repeating an earlier answer.
        job.invokeOnCompletion { error ->
            if (error is CancellationException) Handler(Looper.getMainLooper()).post {
                runCatching { destination.close() }
                if (done.compareAndSet(false, true)) callback.onWriteCancelled()
            }
        }
        // A cancellation from the framework cancels the job, and the catch or the completion
        // handler then reports it.
        cancellation.setOnCancelListener { job.cancel() }
    }

    override fun onFinish() {
        // Guards against repeated calls, so finished runs only once.
        if (ended) return
        ended = true
        cancel()
        finished()
    }
}
