/*
 * Renders a four-column cash statement into a PDF and returns its bytes, either for every page or
 * only for a chosen set of page indexes. bytes checks the document's shape against the page plan,
 * decodes the logo once, and then handles each selected page in ascending order. Each page gets
 * the shared header, then a slice of rows or a slice of note lines, then a footer. The caller's
 * allowed callback is polled between pages, rows and note lines, and before and after
 * serialization, so a stale statement aborts with an exception instead of producing output.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream

internal object CashStatementPdfR374 {
    /**
     * Page size in PDF points, which is A4 at 72 points per inch.
     */
    private const val WIDTH = 595
    private const val HEIGHT = 842
    private const val LEFT = 40f
    private const val RIGHT = 555f
    /**
     * Usable width is 515 points, shared by header stripes, metric boxes, row lines and notes.
     */
    private const val CONTENT = RIGHT - LEFT
    private val ink = Color.rgb(25, 42, 50)
    private val muted = Color.rgb(88, 98, 103)
    private val line = Color.rgb(213, 207, 201)
    private val pale = Color.rgb(247, 244, 241)
    private val green = Color.rgb(0, 108, 80)
    private val red = Color.rgb(172, 38, 51)

    // Stops rendering as soon as the caller reports that the statement is no longer valid.
    private fun checkCurrent(allowed: () -> Boolean) {
        if (!allowed()) throw IllegalStateException("Sua sessão mudou. Reabra o extrato.")
    }

    fun bytes(context: Context, document: ReportDocumentR363, pages: Set<Int>? = null, allowed: () -> Boolean): ByteArray {
        checkCurrent(allowed)
        require(document.kind == ReportKindR363.STATEMENT)
        require(document.columns.size == 4 && document.rows.all { it.cells.size == 4 })
        require(document.metrics.size == 3)
        // The document's own page count must match the count the plan derives from row count and
        // notes, otherwise slicing below would disagree with the footer numbering.
        val total = CashStatementPagePlanR374.pageCount(document.rows.size, document.notes)
        require(document.pageCount == total)
        // A null selection means all pages, so a total of 3 gives {0, 1, 2}; an explicit selection
        // must be non-empty and inside that range.
        val selected = pages ?: (0 until total).toSet()
        require(selected.isNotEmpty() && selected.all { it in 0 until total })
        // The logo is decoded once, reused by every page header, and recycled in the finally block
        // below.
        val logo = context.resources.openRawResource(R.raw.drivemax_report_impulso_logo_r365).use(BitmapFactory::decodeStream)
            ?: throw IllegalStateException("Logo DriveMax indisponível.")
        val pdf = PdfDocument()
        try {
            val noteLines = CashStatementPagePlanR374.noteLines(document.notes)
            val rowsPages = CashStatementPagePlanR374.rowPageCount(document.rows.size)
            selected.sorted().forEach { page ->
                checkCurrent(allowed)
                // Page numbers in the PDF are 1-based, while selection indexes are 0-based.
                val info = PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, page + 1).create()
                val pdfPage = pdf.startPage(info)
                try {
                    val canvas = pdfPage.canvas
                    canvas.drawColor(Color.WHITE)
                    header(canvas, document, logo, page, total)
                    if (page < rowsPages) rows(canvas, document, page) { checkCurrent(allowed) }
                    else notes(canvas, noteLines.drop((page - rowsPages) * 50).take(50)) { checkCurrent(allowed) }
                    canvas.drawLine(LEFT, 797f, RIGHT, 797f, brush(1f, color = line))
                    fit(canvas, "DriveMax · ${document.rows.size} registros · extrato do período", LEFT, 811f, 460f, 8f, muted)
                    fit(canvas, "${page + 1}/$total", RIGHT - 50f, 811f, 50f, 8f, muted, right = true)
                    checkCurrent(allowed)
                } finally {
                    // Every started page is finished even when drawing throws, for example from
                    // fit or a failed allowed check.
                    pdf.finishPage(pdfPage)
                }
            }
            checkCurrent(allowed)
            // The check after writeTo keeps bytes from being returned if the statement became
            // stale during serialization.
            return ByteArrayOutputStream().use { stream -> pdf.writeTo(stream); checkCurrent(allowed); stream.toByteArray() }
        } finally {
            // The PDF and logo are released on success and on every exception alike.
            pdf.close()
            logo.recycle()
        }
    }

    private fun brush(size: Float, bold: Boolean = false, color: Int = ink) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            this.color = color
        }

    private fun fit(canvas: Canvas, text: String, x: Float, y: Float, width: Float, size: Float, color: Int = ink, bold: Boolean = false, right: Boolean = false) {
        require(width > 0f)
        val paint = brush(size, bold, color)
        // Text shrinks in 0.25-point steps down to a 6-point floor, so a 9-point label can be
        // reduced at most 12 times.
        while (paint.measureText(text) > width && paint.textSize > 6f) paint.textSize = (paint.textSize - 0.25f).coerceAtLeast(6f)
        // Text that still overflows at 6 points is an error rather than being clipped or
        // truncated.
        if (paint.measureText(text) > width) throw IllegalStateException("Texto não cabe sem cortar informações. Confira o extrato.")
        // Right alignment places the text so that its measured width ends at x + width.
        canvas.drawText(text, if (right) x + width - paint.measureText(text) else x, y, paint)
    }

    private fun header(canvas: Canvas, doc: ReportDocumentR363, logo: Bitmap, index: Int, total: Int) {
        val rect = RectF(LEFT, 25f, 224f, 66f)
        // The logo scales uniformly to fit a 184 by 41 point box, then sits left-aligned and
        // vertically centred in it.
        val scale = minOf(rect.width() / logo.width, rect.height() / logo.height)
        val width = logo.width * scale
        val height = logo.height * scale
        canvas.drawBitmap(logo, null, RectF(rect.left, rect.top + (rect.height() - height) / 2f, rect.left + width, rect.top + (rect.height() + height) / 2f), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        fit(canvas, "RELATÓRIOS · PREMIUM", RIGHT - 180f, 45f, 180f, 9f, muted, right = true)
        // Three 2-point colour stripes, each a third of the content width, about 171.7 points.
        listOf(0xFFFFD84A, 0xFFFF8B30, 0xFFFF6053).forEachIndexed { i, c -> canvas.drawRect(LEFT + CONTENT * i / 3f, 76f, LEFT + CONTENT * (i + 1) / 3f, 78f, brush(1f, color = c.toInt())) }
        fit(canvas, doc.kind.title, LEFT, 105f, CONTENT, 21f, bold = true)
        fit(canvas, doc.periodLabel, LEFT, 123f, CONTENT, 10f, muted)
        fit(canvas, doc.filterLabel, LEFT, 138f, CONTENT, 9f, muted)
        val gap = 9f
        // Three metric boxes with two 9-point gaps: (515 - 18) / 3 ≈ 165.7 points each.
        val box = (CONTENT - gap * 2f) / 3f
        doc.metrics.forEachIndexed { i, metric ->
            val left = LEFT + i * (box + gap)
            canvas.drawRoundRect(RectF(left, 151f, left + box, 207f), 8f, 8f, brush(1f, color = pale))
            fit(canvas, metric.label, left + 10f, 169f, box - 20f, 10f, bold = true)
            val amount = metric.value.number
            // The second metric is always shown in red when it has a value.
            val amountColor = when {
                // A metric without a numeric value stays muted, even in the second position.
                amount == null -> muted
                i == 1 -> red
                amount < 0.0 -> red
                amount > 0.0 -> green
                else -> ink
            }
            fit(canvas, metric.value.text, left + 10f, 192f, box - 20f, 17f, amountColor, bold = true)
        }
    }

    private fun rows(canvas: Canvas, doc: ReportDocumentR363, pageIndex: Int, current: () -> Unit) {
        // Column offsets and widths: date, description, then two right-aligned numeric columns;
        // the last width is 555 - 414 = 141.
        val xs = floatArrayOf(LEFT, LEFT + 63f, LEFT + 229f, LEFT + 374f)
        val ws = floatArrayOf(59f, 160f, 139f, RIGHT - xs[3])
        doc.columns.forEachIndexed { i, title -> fit(canvas, title, xs[i], 230f, ws[i], 9f, muted, bold = true, right = i > 1) }
        canvas.drawLine(LEFT, 237f, RIGHT, 237f, brush(1f, color = line))
        // 26 rows per page, so page 1 shows rows 26 to 51, and rows drawn at a 20-point pitch from
        // 241 end before the legend at 785.
        val visible = doc.rows.drop(pageIndex * 26).take(26)
        visible.forEachIndexed { i, row ->
            current()
            val top = 241f + i * 20f
            fit(canvas, row.cells[0].text, xs[0], top + 12f, ws[0], 9f, muted)
            description(canvas, row.cells[1].text, xs[1], top, ws[1])
            for (cell in 2..3) {
                val value = row.cells[cell]
                val number = value.number
                val color = when { number == null -> muted; number < 0.0 -> red; number > 0.0 -> green; else -> ink }
                fit(canvas, value.text, xs[cell], top + 12f, ws[cell], 9.5f, color, bold = true, right = true)
            }
            canvas.drawLine(LEFT, top + 19f, RIGHT, top + 19f, brush(1f, color = line))
        }
        // The placeholder appears only when this page's slice is empty, such as a single rows page
        // for a statement with no rows.
        if (visible.isEmpty()) fit(canvas, "Nenhuma movimentação no período.", LEFT, 267f, CONTENT, 11f, muted)
        fit(canvas, "Entradas em verde · saídas em vermelho · saldo acumulado a partir de zero no período", LEFT, 785f, CONTENT, 8f, muted)
    }

    // Draws at most two lines; the second line is cut with an ellipsis, never splitting a surrogate pair.
    private fun description(canvas: Canvas, original: String, x: Float, top: Float, width: Float) {
        val paint = brush(8.5f, true)
        // Line breaks are flattened so that breakText measures one continuous line.
        var text = original.replace('\n', ' ').replace('\r', ' ')
        for (lineIndex in 0 until 2) {
            if (text.isEmpty()) return
            val chars = paint.breakText(text, true, width, null)
            // A first character wider than the column would yield zero and loop forever, so it
            // fails instead.
            check(chars > 0)
            if (chars == text.length) {
                canvas.drawText(text, x, top + 8f + lineIndex * 8.7f, paint)
                return
            }
            if (lineIndex == 1) {
                var end = chars
                // Characters are dropped until the kept text plus an ellipsis fits the column.
                while (end > 0 && paint.measureText(text.substring(0, end) + "…") > width) end--
                if (end in 1..<text.length && text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) end--
                canvas.drawText(text.substring(0, end).trimEnd() + "…", x, top + 16.7f, paint)
            } else {
                // lastIndexOf searches backward from chars, breaking at the last space that fits;
                // no space, or a space at index 0, falls back to a hard cut at chars.
                val breakAt = text.lastIndexOf(' ', chars)
                val end = if (breakAt > 0) breakAt else chars
                val safeEnd = if (end < text.length && text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) end - 1 else end
                canvas.drawText(text.substring(0, safeEnd), x, top + 8f, paint)
                // The remainder, with leading spaces removed, becomes the input for the second
                // line.
                text = text.substring(safeEnd).trimStart()
            }
        }
    }

    private fun notes(canvas: Canvas, lines: List<String>, current: () -> Unit) {
        fit(canvas, "Notas e critérios do extrato", LEFT, 231f, CONTENT, 12f, bold = true)
        // Note lines sit 10.7 points apart, so 50 lines from 249 end near 773, above the footer
        // rule at 797.
        lines.forEachIndexed { i, value -> current(); fit(canvas, value, LEFT, 249f + i * 10.7f, CONTENT, 8.5f, muted) }
    }
}
