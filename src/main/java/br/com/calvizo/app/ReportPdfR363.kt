/*
 * Renders a report document into PDF bytes using Android's PdfDocument, with statement reports
 * handed to another renderer. A first pass calls page with a null canvas to measure every page
 * under each candidate font size and notes placement; the first layout that fits is then drawn for
 * real with the same code. Every drawing helper takes a nullable Canvas and returns a height or a
 * bottom y, so one routine serves both measuring and drawing. The logo and optional map bitmaps
 * are decoded once, shared by all pages, and recycled when rendering ends, whether it succeeds or
 * fails.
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
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.max

object ReportPdfR363 {
    /**
     * Page size in PDF units, with LEFT and CONTENT set so that LEFT + CONTENT equals WIDTH - LEFT
     * (552.62), giving equal side margins.
     */
    private const val WIDTH = 595
    private const val HEIGHT = 842
    private const val LEFT = 42.381897f
    private const val CONTENT = 510.2362f
    /**
     * Content must end at or above y = 791; the footer rule at HEIGHT - 36 and the footer text at
     * HEIGHT - 30 sit below this and are not counted in page heights.
     */
    private const val BOTTOM = HEIGHT - 51f
    private val ink = 0xFF006C50.toInt(); private val muted = 0xFF006C50.toInt()
    private val green = 0xFF00855D.toInt(); private val red = 0xFFA62830.toInt()
    private val border = 0xFFE9F1DF.toInt(); private val pale = 0xFFFFF8EE.toInt()

    fun bytes(
        context: Context,
        document: ReportDocumentR363,
        pages: Set<Int>? = null,
        allowed: () -> Boolean = { true }
    ): ByteArray {
        // Statements are delegated before any local checks, so the page-selection rules below
        // apply only to the other kinds.
        if (document.kind == ReportKindR363.STATEMENT) return CashStatementPdfR374.bytes(context, document, pages, allowed)
        // The allowed callback is checked again before each page and before writing, so a session
        // change stops the export partway through.
        check(allowed()) { "Sua sessão mudou. Reabra o relatório." }
        val selected = pages ?: (0 until document.pageCount).toSet()
        // An explicit empty set or an out-of-range index fails here with IllegalArgumentException.
        require(selected.isNotEmpty() && selected.all { it in 0 until document.pageCount })
        // With two pages and no detail groups, notes may go only on page 1. With two pages and
        // detail groups, page 0 is tried before page 1. Otherwise notes stay on page 0.
        val notePages = if (document.pageCount == 2)
            if (document.detailGroups.isEmpty()) listOf(1) else listOf(0, 1) else listOf(0)
        // For two pages with detail groups the candidates run (11,0), (10,0), (9,0), (11,1),
        // (10,1), (9,1), so a smaller font is preferred over moving the notes.
        data class Plan(val font: Float, val notesPage: Int)
        // First layout (notes page, then font size from largest down) whose every page fits.
        val plan = notePages.flatMap { notes ->
            listOf(11f, 10f, 9f).map { font -> Plan(font, notes) }
        }.firstOrNull { candidate ->
            (0 until document.pageCount).all {
                // Measuring pass with null canvas, logo and map; page reserves the map area from
                // the data URI alone, so the measured height matches the drawn one.
                page(document, it, candidate.font, null, null, null, candidate.notesPage) <= BOTTOM
            }
        } ?: error("O conteúdo não cabe em duas folhas legíveis. Use grupos mais compactos ou um período menor.")
        // Decoded before the try, so a failure here leaves nothing to recycle.
        val logo = context.resources.openRawResource(R.raw.drivemax_report_impulso_logo_r365)
            .use { BitmapFactory.decodeStream(it) } ?: error("Logo DriveMax Impulso indisponível.")
        var map: Bitmap? = null
        return try {
            document.mapImageDataUri?.let { encoded ->
                require(encoded.startsWith("data:image/png;base64,") && encoded.length <= 12_582_912)
                val bytes = Base64.decode(encoded.substringAfter(','), Base64.DEFAULT)
                // The first decode reads only the dimensions, so an oversized image is rejected
                // before any pixels are allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth in 1..12_000 && bounds.outHeight in 1..12_000)
                val options = BitmapFactory.Options().apply { inSampleSize = 1 }
                // inSampleSize doubles until the sampled pixel count is at most 8,000,000. For
                // example, 12000×12000 gives 144M at 1, 36M at 2, 9M at 4 and 2.25M at 8, so 8 is
                // used.
                while (bounds.outWidth.toLong() / options.inSampleSize *
                    (bounds.outHeight.toLong() / options.inSampleSize) > 8_000_000L
                ) options.inSampleSize *= 2
                map = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: error("Não foi possível preparar o mapa.")
            }
            val pdf = PdfDocument()
            try {
                // Pages are emitted in ascending order whatever order the set had, and the PDF
                // page number is the zero-based index plus one.
                selected.sorted().forEach { number ->
                    check(allowed()) { "Sua sessão mudou. Reabra o relatório." }
                    val page = pdf.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, number + 1).create())
                    page.canvas.drawColor(Color.WHITE)
                    // Drawing repeats the measured layout, so this only restates that the chosen
                    // plan fits.
                    check(this.page(document, number, plan.font, page.canvas, logo, map, plan.notesPage) <= BOTTOM)
                    pdf.finishPage(page)
                }
                check(allowed()) { "Sua sessão mudou. Reabra o relatório." }
                ByteArrayOutputStream().use { pdf.writeTo(it); it.toByteArray() }
            } finally {
                // Closed in the inner finally, so the document is released before the bitmaps are
                // recycled in the outer one.
                pdf.close()
            }
        } finally {
            map?.recycle()
            logo.recycle()
        }
    }

    /**
     * A new Paint is built on every call; callers may change size or style freely without
     * affecting others.
     */
    private fun paint(size: Float, bold: Boolean = false, color: Int = ink) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL); this.color = color
    }

    /**
     * Wraps each newline-separated paragraph on its own and keeps empty paragraphs as blank lines,
     * so explicit spacing survives.
     */
    private fun lines(text: String, brush: Paint, width: Float): List<String> = text.split('\n').flatMap { paragraph ->
        if (paragraph.isEmpty()) listOf("") else buildList {
            var rest = paragraph
            while (rest.isNotEmpty()) {
                // breakText returns how many leading characters fit within width at this paint's
                // size.
                val count = brush.breakText(rest, true, width, null)
                // Zero means even one character is too wide, which would otherwise loop forever.
                require(count > 0) { "Texto extenso demais para o relatório." }
                // Breaks at the last space at or before the fitting count. For "ab cd" with count
                // 4 the cut is 2, giving "ab" and then "cd". With no space past index 0 it
                // hard-cuts at count.
                val cut = if (count < rest.length) rest.lastIndexOf(' ', count).takeIf { it > 0 }
                    ?: count else count
                add(rest.substring(0, cut))
                // Leading spaces of the next line are dropped, so wrapped lines never start with a
                // space.
                rest = rest.substring(cut).trimStart()
            }
        }
    }

    /**
     * Lays out wrapped text with a line height of 1.22 × textSize and returns the total height;
     * with a null canvas it only measures.
     */
    private fun text(
        canvas: Canvas?,
        value: String,
        x: Float,
        y: Float,
        width: Float,
        brush: Paint,
        right: Boolean = false
    ): Float {
        val lines = lines(value, brush, width)
        // The first baseline sits one textSize below y, so y acts as the top of the text block.
        // Right alignment is computed per line from its measured width.
        lines.forEachIndexed { index, line ->
            canvas?.drawText(
                line,
                if (right) x + width - brush.measureText(line) else x,
                y + brush.textSize + index * brush.textSize * 1.22f,
                brush
            )
        }
        return lines.size * brush.textSize * 1.22f
    }

    /**
     * Returns a bold paint for a value. Non-TEXT values stay on one line by shrinking in 0.5 steps
     * down to 9, and fail if still too wide. TEXT values keep the size and wrap through text.
     */
    private fun fitValue(value: ReportValueR363, size: Float, width: Float, color: Int): Paint =
        paint(size, true, color).apply {
            if (value.kind != ReportValueKindR363.TEXT) {
                while (textSize > 9f && measureText(value.text) > width) textSize -= .5f
                require(measureText(value.text) <= width) { "Valor extenso demais para o relatório legível." }
            }
        }

    /**
     * Scales uniformly to fit the area, up or down, and centres the result, so one dimension may
     * leave empty margins.
     */
    private fun fitBitmap(canvas: Canvas?, bitmap: Bitmap, area: RectF) {
        val scale = minOf(area.width() / bitmap.width, area.height() / bitmap.height)
        val width = bitmap.width * scale; val height = bitmap.height * scale
        canvas?.drawBitmap(
            bitmap, null, RectF(
                area.centerX() - width / 2f, area.centerY() - height / 2f,
                area.centerX() + width / 2f, area.centerY() + height / 2f
            ), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )
    }

    /**
     * Fill is drawn before the 0.65-wide border so the outline stays visible; the paint's text
     * size plays no part here.
     */
    private fun box(canvas: Canvas?, x: Float, y: Float, w: Float, h: Float, filled: Boolean) {
        canvas?.drawRoundRect(RectF(x, y, x + w, y + h), 9f, 9f, paint(9f, false, if (filled) pale else Color.WHITE))
        canvas?.drawRoundRect(RectF(x, y, x + w, y + h), 9f, 9f, paint(9f, false, border).apply {
            style = Paint.Style.STROKE; strokeWidth = .65f
        })
    }

    /**
     * Lays metrics out three per row, each card (510.24 - 18) / 3 ≈ 164.08 wide, and returns the y
     * below the last row plus a 9 gap. An empty list returns start unchanged.
     */
    private fun metrics(c: Canvas?, values: List<ReportMetricR363>, start: Float, size: Float, primary: Boolean, descriptions: Boolean = true): Float {
        var y = start; val gap = 9f; val inset = if (primary) 11f else 8f
        values.chunked(3).forEach { row ->
            val w = (CONTENT - gap * 2) / 3
            val label = paint(max(9f, size - 1f), true, muted)
            // Measures a card with the same sequence used for drawing: label, a 5 gap, the value,
            // then the description, whose 5 gap the drawing applies before it.
            fun height(m: ReportMetricR363): Float {
                val brush = fitValue(m.value, if (primary) 21f else 13f, w - inset * 2, metricColor(m.value))
                return inset * 2 + text(null, m.label, 0f, 0f, w - inset * 2, label) + 5f +
                    text(null, m.value.text, 0f, 0f, w - inset * 2, brush) +
                    if (descriptions && m.description.isNotEmpty())
                        text(null, m.description, 0f, 0f, w - inset * 2, paint(9f, false, muted)) + 5f else 0f
            }
            // Every card in a row gets the tallest card's height, so boxes align even when labels
            // wrap differently.
            val h = row.maxOf(::height)
            row.forEachIndexed { index, metric ->
                val x = LEFT + index * (w + gap)
                // Only the third primary card is drawn with the pale fill.
                val strong = primary && index == 2
                box(c, x, y, w, h, strong)
                var inner = y + inset
                inner += text(c, metric.label, x + inset, inner, w - inset * 2, label) + 5f
                val brush = fitValue(metric.value, if (primary) 21f else 13f, w - inset * 2, metricColor(metric.value))
                inner += text(c, metric.value.text, x + inset, inner, w - inset * 2, brush)
                if (descriptions && metric.description.isNotEmpty()) text(c, metric.description, x + inset, inner + 5f, w - inset * 2, paint(9f, false, muted))
            }
            y += h + 9f
        }
        return y
    }

    /**
     * Returns the absolute bottom y of the card, not its height; callers that pass y = 0 get the
     * height.
     */
    private fun group(
            c: Canvas?,
            g: ReportGroupR363,
            detail: ReportDocumentR363,
            x: Float,
            y: Float,
            w: Float,
            size: Float,
            draw: Boolean
        ): Float {
            // When drawing, the group is measured first so the box can be painted under the text.
            // It is then re-run with the canvas but draw = false, which renders the text without
            // recursing again.
            if (draw) {
                val measured = group(null, g, detail, x, y, w, size, false)
                box(c, x, y, w, measured - y, true)
                group(c, g, detail, x, y, w, size, false)
                return measured
            }
            val inset = 10f
            var yy = y + inset
            yy += text(c, g.title, x + inset, yy, w - inset * 2, paint(size, true)) + 3f
            yy += text(
                c,
                "${g.quantity} registro(s)",
                x + inset,
                yy,
                w - inset * 2,
                paint(9f, false, muted)
            ) + 5f
            g.fields.forEach { (label, value) ->
                val labelWidth = (w - inset * 2f) * .51f
                val valueWidth = w - inset * 2f - labelWidth - 8f
                // A null number counts as 0 here, so only negative values turn red, unlike
                // metricColor.
                val brush = fitValue(value, max(9f, size - 1f), valueWidth, if ((value.number ?: 0.0) < 0.0) red else ink)
                val line = max(text(c, label, x + inset, yy, labelWidth, paint(max(9f, size - 1f), false, muted)),
                    text(c, value.text, x + inset + labelWidth + 8f, yy, valueWidth, brush, true)) + 4f
                yy += line
            }
            g.start?.let { value ->
                val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                val start = Instant.ofEpochMilli(value).atZone(detail.period.zone).format(formatter)
                // A missing end shows the start time on both sides of the range, in the document's
                // zone.
                val end = Instant.ofEpochMilli(g.end ?: value).atZone(detail.period.zone).format(formatter)
                yy += text(c, "$start — $end", x + inset, yy + 3f, w - inset * 2, paint(9f, false, muted)) + 3f
            }
            return yy + inset
    }

    /**
     * Places cards two per row, each (510.24 - 10) / 2 ≈ 250.12 wide. Each box fits its own
     * content, but the next row starts below the tallest one.
     */
    private fun groups(c: Canvas?, values: List<ReportGroupR363>, detail: ReportDocumentR363, start: Float, size: Float): Float {
        var y = start; val gap = 10f; val width = (CONTENT - gap) / 2
        values.chunked(2).forEach { row ->
            val h = row.maxOf { group(null, it, detail, 0f, 0f, width, size, false) }
            row.forEachIndexed { index, group -> this.group(c, group, detail, LEFT + index * (width + gap), y, width, size, true) }
            y += h + gap
        }
        return y
    }

    /**
     * Zero counts as non-negative and is shown green; only a missing number uses the muted colour.
     */
    private fun metricColor(value: ReportValueR363): Int =
        when {
            value.number == null -> muted
            value.number < 0 -> red
            else -> green
        }

    private fun summary(c: Canvas?, values: List<ReportGroupR363>, detail: ReportDocumentR363, start: Float, size: Float): Float {
        var y = start
        val value = paint(max(9f, size - 1f), false, ink)
        val strong = paint(max(9f, size - 1f), true, ink)
        val small = paint(9f, false, muted)
        val format = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        // Items are bucketed by their ordered field labels, with buckets in first-occurrence
        // order. Buckets of two or more items with one to four fields become a table; all others
        // become individual cards.
        values.groupBy { it.fields.map(Pair<String, *>::first) }.forEach { (_, group) ->
            if (group.size > 1 && group.first().fields.size in 1..4) {
                val labelWidth = 160f
                // Value columns share the width after the 160 label column. With 3 fields each is
                // (510.24 - 160) / 3 ≈ 116.75 wide, with 6 of padding on each side.
                val valueWidth = (CONTENT - labelWidth) / group.first().fields.size
                val labels = listOf("Origem / grupo") + group.first().fields.map(Pair<String, *>::first)
                // The header band is as tall as its tallest wrapped label plus 12.
                val header = labels.mapIndexed { index, label ->
                    text(null, label, 0f, 0f, if (index == 0) labelWidth - 12 else valueWidth - 12,
                        strong)
                }.max() + 12f
                c?.drawRect(LEFT, y, WIDTH - LEFT, y + header, paint(9f, false, pale))
                labels.forEachIndexed { index, label ->
                    val x = LEFT + if (index == 0) 0f else labelWidth + (index - 1) * valueWidth
                    text(c, label, x + 6f, y + 6f, if (index == 0) labelWidth - 12 else valueWidth - 12, strong)
                }
                y += header
                group.forEach { item ->
                    val title = item.title + " · " + item.quantity + " registro(s)"
                    val titleHeight = text(null, title, 0f, 0f, labelWidth - 12f, strong)
                    val range = item.start?.let {
                        val s = Instant.ofEpochMilli(it).atZone(detail.period.zone).format(format)
                        val e = Instant.ofEpochMilli(item.end ?: it).atZone(detail.period.zone).format(format)
                        "$s — $e"
                    }
                    val rangeHeight = range?.let { text(null, it, 0f, 0f, labelWidth - 12f, small) + 3f } ?: 0f
                    val valueHeight = item.fields.map { text(null, it.second.text, 0f, 0f,
                        valueWidth - 12f, fitValue(it.second, max(9f, size - 1f), valueWidth - 12f, metricColor(it.second))) }.max()
                    // A row's height is the larger of title plus date range and the tallest value,
                    // plus 12 padding; a rule is drawn under each row.
                    val row = max(titleHeight + rangeHeight, valueHeight) + 12f
                    text(c, title, LEFT + 6f, y + 6f, labelWidth - 12f, strong)
                    // The range starts 3 below the title, matching the 3 added to rangeHeight.
                    range?.let { text(c, it, LEFT + 6f, y + titleHeight + 9f, labelWidth - 12f, small) }
                    item.fields.forEachIndexed { index, (_, field) ->
                        text(c, field.text, LEFT + labelWidth + index * valueWidth + 6f, y + 6f, valueWidth - 12f,
                            fitValue(field, max(9f, size - 1f), valueWidth - 12f, metricColor(field)), true)
                    }
                    y += row
                    c?.drawLine(LEFT, y, WIDTH - LEFT, y, paint(9f, false, border))
                }
                y += 10f
            } else group.forEach { item ->
                val inset = 8f
                val availableWidth = CONTENT - inset * 2f
                val title = item.title + " · " + item.quantity + " registro(s)"
                val titleHeight = text(null, title, 0f, 0f, availableWidth, strong)
                // The label column is 28% of the inner width; the value column is 72% minus a 10
                // gap. For a 494.24 inner width that gives about 138.39 and 345.87.
                val columns = availableWidth * .28f to availableWidth * .72f - 10f
                val fieldsHeight = item.fields.map { (label, field) ->
                    max(text(null, label, 0f, 0f, columns.first, small),
                        text(null, field.text, 0f, 0f, columns.second, fitValue(field, max(9f, size - 1f), columns.second, metricColor(field)))) + 3f
                }
                val range = item.start?.let {
                    val s = Instant.ofEpochMilli(it).atZone(detail.period.zone).format(format)
                    val e = Instant.ofEpochMilli(item.end ?: it).atZone(detail.period.zone).format(format)
                    "$s — $e"
                }
                val rangeHeight = range?.let { text(null, it, 0f, 0f, availableWidth, small) + 3f } ?: 0f
                // The full height is computed before drawing so the box can be painted first and
                // the text over it.
                val blockHeight = inset * 2 + titleHeight + 5 + fieldsHeight.sum() + rangeHeight
                box(c, LEFT, y, CONTENT, blockHeight, false)
                var cursor = y + inset
                text(c, title, LEFT + inset, cursor, availableWidth, strong)
                cursor += titleHeight + 5
                item.fields.forEachIndexed { index, (label, field) ->
                    text(c, label, LEFT + inset, cursor, columns.first, small)
                    text(c, field.text, LEFT + inset + columns.first + 10f, cursor, columns.second, fitValue(field, max(9f, size - 1f), columns.second, metricColor(field)), true)
                    cursor += fieldsHeight[index]
                }
                range?.let { text(c, it, LEFT + inset, cursor, availableWidth, small) }
                y += blockHeight + 10f
            }
        }
        return y
    }

    /**
     * Lays out one page and returns the y where its content ends, including notes but not the
     * footer; bytes compares this value against BOTTOM.
     */
    private fun page(doc: ReportDocumentR363, index: Int, size: Float, c: Canvas?, logo: Bitmap?, map: Bitmap?, notesPage: Int = 0): Float {
        logo?.let { fitBitmap(c, it, RectF(LEFT, 28f, LEFT + 175f, 70f)) }
        text(c, "RELATÓRIOS DRIVEMAX", 342.3819f, 37f, 210.2362f, paint(9f, true, muted), true)
        listOf(0xFFFFD84A, 0xFFFF8B30, 0xFFFF6053).forEachIndexed { i, color ->
            c?.drawLine(LEFT + CONTENT * i / 3f, 80f, LEFT + CONTENT * (i + 1) / 3f, 80f, paint(9f, false, color.toInt()).apply { strokeWidth = 2f })
        }
        var y = 91f
        // Pages after the first get a suffix naming them as the notes page when there are no
        // detail groups, or as the details page otherwise.
        y += text(c, doc.kind.title + if (index == 0) "" else if (doc.detailGroups.isEmpty()) " · notas" else " · detalhes", LEFT, y, 465.2362f, paint(20f, true)) + 5f
        text(c, "${index + 1}/${doc.pageCount}", WIDTH - LEFT - 40f, 95f, 40f, paint(9f, true, muted), true)
        y += text(c, doc.periodLabel + " · " + doc.period.zone.id, LEFT, y, CONTENT, paint(9.5f, false, muted)) + 3f
        y += text(c, doc.filterLabel, LEFT, y, CONTENT, paint(9f, false, muted)) + 13f
        if (index == 0) {
            if (doc.empty) y += text(c, "Sem registros", LEFT, y, CONTENT, paint(17f, true)) + 10f
            // ZONES shows all metrics as compact cards without descriptions. Other kinds show
            // primary metrics large, then the rest compact with descriptions.
            y = if (doc.kind == ReportKindR363.ZONES) metrics(c, doc.metrics, y, size, false, false)
            else metrics(c, doc.metrics.filter { it.primary }, y, size, true, true)
            if (doc.kind != ReportKindR363.ZONES)
                y = metrics(c, doc.metrics.filterNot { it.primary }, y, size, false, true)
            if (doc.mapImageDataUri != null) {
                // The 340.16-tall map area is reserved whenever a data URI exists, even when the
                // bitmap is null during measuring.
                val area = RectF(LEFT, y, WIDTH - LEFT, y + 340.15747f)
                map?.let { fitBitmap(c, it, area) }
                y = area.bottom + 10f
            } else doc.mapDescription?.let {
                y += text(c, it, LEFT, y + 10f, CONTENT, paint(size, false, muted)) + 20f
            }
            y = summary(c, doc.summaryGroups, doc, y + 3f, size)
        } else {
            // Every page after the first shows detail groups only.
            y = groups(c, doc.detailGroups, doc, y, size)
        }
        var notesY = y
        // Notes appear only on the page picked by the layout search, so their height counts
        // against that page alone.
        if (index == notesPage && doc.notes.isNotEmpty()) { notesY += 5f
            doc.notes.forEach { notesY += text(c, it, LEFT, notesY, CONTENT, paint(9f, false, muted)) + 4f } }
        // The footer is drawn at a fixed position and is left out of the returned y.
        c?.drawLine(LEFT, HEIGHT - 36f, WIDTH - LEFT, HEIGHT - 36f, paint(9f, false, border))
        text(c, "DriveMax · ${doc.rows.size} registros no filtro · valores e estimativas identificados", LEFT, HEIGHT - 30f, CONTENT, paint(9f, false, muted))
        return notesY
    }
}
