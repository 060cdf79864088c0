/*
 * Prints a list of text lines as an A4 PDF through the Android print framework, checking the
 * caller's allowed() gate before submitting, during layout, before each page and twice before
 * writing, and treating a throwing gate as a denial. print gets the PrintManager and hands it an
 * Adapter. The framework then calls onLayout, which wraps the lines to the printable width and
 * splits them into 43-line pages stored in the pages field. It later calls onWrite, which draws
 * the requested pages from that field. Structured mode adds row bands, bold all-caps headings and
 * highlighted total rows.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.FileOutputStream

object DecisionHistoryPrinting {
    fun print(
        context: Context,
        title: String,
        lines: List<String>,
        header: String = "DRIVEMAX · ESCOLHAS",
        footer: String = "Ofertas não são receita recebida",
        structured: Boolean = false,
        allowed: () -> Boolean = { true }
    ) {
        // The same check repeats inside the adapter because the framework calls onLayout and
        // onWrite later, when the gate may no longer pass.
        if (!runCatching { allowed() }.getOrDefault(false)) throw IllegalStateException("Sua sessão mudou. Reabra o relatório.")
        val manager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: throw IllegalStateException("Impressão indisponível")
        val adapter = Adapter(title, lines, header, footer, structured, allowed)
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .build()
        manager.print(title, adapter, attributes)
    }

    private class Adapter(
        private val title: String,
        private val lines: List<String>,
        private val header: String,
        private val footer: String,
        private val structured: Boolean,
        private val allowed: () -> Boolean
    ) : PrintDocumentAdapter() {
        /**
         * onLayout fills this and onWrite reads it, so writing depends on a layout having run
         * first; a denied layout empties it.
         */
        private var pages: List<List<String>> = emptyList()

        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
            if (!runCatching { allowed() }.getOrDefault(false)) {
                pages = emptyList(); callback?.onLayoutFailed("Sua sessão mudou. Reabra o relatório."); return
            }
            if (cancellationSignal?.isCanceled == true) { callback?.onLayoutCancelled(); return }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = if (structured) 11f else 10f; isFakeBoldText = structured }
            val wrapped = mutableListOf<String>()
            lines.forEach { wrapped += wrap(it, paint) }
            pages = wrapped.chunked(43).ifEmpty { listOf(emptyList()) }
            // Passing true reports the layout as changed on every call, so the framework asks for
            // a fresh write each time.
            callback?.onLayoutFinished(PrintDocumentInfo.Builder("$title.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages.size).build(), true)
        }

        override fun onWrite(requested: Array<PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) {
            if (!runCatching { allowed() }.getOrDefault(false)) {
                callback?.onWriteFailed("Sua sessão mudou. Reabra o relatório."); return
            }
            val target = destination ?: run { callback?.onWriteFailed("Destino de impressão indisponível."); return }
            val document = PdfDocument(); val done = mutableListOf<PageRange>()
            try {
                pages.forEachIndexed { index, lineSet ->
                    if (!runCatching { allowed() }.getOrDefault(false)) {
                        // forEachIndexed is inline, so this return leaves onWrite itself, and the
                        // finally block still closes the document.
                        callback?.onWriteFailed("Sua sessão mudou. Reabra o relatório."); return
                    }
                    if (cancellationSignal?.isCanceled == true) { callback?.onWriteCancelled(); return }
                    // A null range list means every page; PageRange indices are zero-based like
                    // index.
                    if (requested == null || requested.any { it.start <= index && index <= it.end }) {
                        // 595 by 842 points is A4 at 72 points per inch; page numbers here are
                        // one-based.
                        val info = PdfDocument.PageInfo.Builder(595, 842, index + 1).create()
                        val page = document.startPage(info)
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                        paint.color = Color.rgb(0, 100, 74); paint.textSize = 15f; paint.isFakeBoldText = true
                        page.canvas.drawText(header, 40f, 43f, paint)
                        paint.color = Color.DKGRAY; paint.textSize = 10f; paint.isFakeBoldText = false
                        lineSet.forEachIndexed { lineIndex, value ->
                            val y = 75f + lineIndex * 16f
                            // Linhas só em maiúsculas viram títulos destacados no modo estruturado
                            val receipt = structured && value.isNotBlank() && value.none { it.isLowerCase() } && value.any { it.isLetter() }
                            // A line such as "TOTAL 12,50" is also all caps, so both flags are
                            // set; receipt is tested first in the colour choices, and the line is
                            // drawn as a dark heading.
                            val total = structured && (value.startsWith("TOTAL") || value.startsWith("SUBTOTAL") || value.startsWith("NET TOTAL") || value.startsWith("DAILY NET"))
                            if (structured) {
                                // The alternating bands follow the line's position on the current
                                // page, not in the whole document.
                                paint.color = when { receipt -> Color.rgb(20, 35, 46); total -> Color.rgb(225, 242, 234); lineIndex % 2 == 0 -> Color.rgb(246, 249, 248); else -> Color.WHITE }
                                page.canvas.drawRect(36f, y - 12f, 559f, y + 4f, paint)
                            }
                            paint.color = if (receipt) Color.WHITE else if (total) Color.rgb(0, 84, 60) else Color.DKGRAY
                            paint.isFakeBoldText = receipt || total
                            paint.textSize = if (structured) 11f else 10f
                            page.canvas.drawText(value, 40f, y, paint)
                        }
                        paint.color = Color.DKGRAY; paint.textSize = 9f; paint.isFakeBoldText = false
                        page.canvas.drawText("$footer · ${index + 1}/${pages.size}", 40f, 810f, paint)
                        document.finishPage(page)
                        // Only pages actually drawn are reported back in onWriteFinished.
                        done += PageRange(index, index)
                    }
                }
                // A denial here or inside the stream block is thrown and caught below, so the
                // caller sees the generic failure message rather than the session message.
                if (!runCatching { allowed() }.getOrDefault(false)) throw IllegalStateException("Session changed")
                FileOutputStream(target.fileDescriptor).use { stream ->
                    if (!runCatching { allowed() }.getOrDefault(false)) throw IllegalStateException("Check failed.")
                    document.writeTo(stream)
                }
                callback?.onWriteFinished(done.toTypedArray())
            } catch (_: Exception) {
                callback?.onWriteFailed("Não foi possível preparar a impressão.")
            } finally { document.close() }
        }

        private fun wrap(line: String, paint: Paint): List<String> {
            // An empty line is kept as a blank row so vertical spacing survives.
            if (line.isEmpty()) return listOf("")
            val result = mutableListOf<String>(); var rest = line
            while (rest.isNotEmpty()) {
                // 515 points is the page width minus 40-point margins on both sides. The lower
                // bound of 1 guarantees progress when even one character is too wide, so the loop
                // cannot spin forever.
                val count = paint.breakText(rest, true, 515f, null).coerceAtLeast(1)
                // The search runs backward from the first character that did not fit. A space is
                // used only if it lies past half the fitting count: with count 60 and the last
                // space at 20, the line is hard-cut at 60. Leading spaces of the remainder are
                // then trimmed.
                val cut = if (count >= rest.length) count else rest.lastIndexOf(' ', count).takeIf { it > count / 2 } ?: count
                result += rest.substring(0, cut); rest = rest.substring(cut).trimStart()
            }
            return result
        }
    }
}
