/*
 * Renders captured offer images into an A4 PDF with one page per record and sends that PDF to the
 * Android print framework. pdf decodes each image twice, first for its bounds and then with a
 * power-of-two sample size, and scales it onto a 595×842 page with a footer. It then streams the
 * document through a guarded stream. print wraps pdf in a PrintDocumentAdapter whose layout
 * reports one page per row and whose write step calls pdf with the requested ranges and the job's
 * cancellation signal. Ownership, cancellation and the allowed callback are rechecked before,
 * during and after rendering, and any failed check throws.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import kotlin.math.min

object OfferCaptureDocuments {
    /**
     * Throws IllegalStateException unless the owner is unchanged, there are 1 to 500 rows, and
     * every row belongs to the owner's scope and points to a local image.
     */
    private fun checkOwner(owner: String, rows: List<OfferCaptureRecord>) {
        check(DriverHistoryStore.ownerUnchanged(owner) && rows.isNotEmpty() && rows.size <= 500)
        check(rows.all { it.ownerScope == OfferCaptureGroupingRules.ownerScope(owner) && OfferCaptureGroupingRules.localImage(it.uri) })
    }

    fun pdf(
        context: Context,
        owner: String,
        rows: List<OfferCaptureRecord>,
        output: OutputStream,
        cancelled: () -> Boolean = { false },
        pages: Array<PageRange>? = null,
        allowed: () -> Boolean = { true }
    ): Array<PageRange> {
        check(allowed())
        checkOwner(owner, rows)
        val doc = PdfDocument()
        val written = mutableListOf<PageRange>()
        try {
            rows.forEachIndexed { index, row ->
                check(allowed() && !cancelled())
                checkOwner(owner, rows)
                // Skipped rows keep their index, so page numbers and footers still reflect
                // position in the full list; for example, ranges [2..3] over five rows render only
                // indices 2 and 3.
                if (pages != null && pages.none { index in it.start..it.end }) return@forEachIndexed
                val uri = Uri.parse(row.uri)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                (context.contentResolver.openInputStream(uri) ?: error("Imagem indisponível")).use { BitmapFactory.decodeStream(it, null, bounds) }
                // The bounds-only pass fills outWidth and outHeight without decoding pixels, so
                // oversized or undecodable images fail here cheaply.
                check(bounds.outWidth in 1..25_000 && bounds.outHeight in 1..25_000)
                var sample = 1
                // Doubles the sample until the image fits 1600×2000; for example, 4000×3000 goes
                // 1→2→4, since 2000 still exceeds 1600, and decodes near 1000×750.
                while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 2000) sample *= 2
                val bitmap = context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                } ?: error("Imagem indisponível")
                try {
                    // Each page is 595×842 points, which is A4, and is numbered from 1 by the
                    // row's index in the full list.
                    val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // Fits the bitmap into a 555×762 box while keeping its aspect ratio; for
                    // example, 1000×750 gives min(0.555, 1.016)=0.555 and is drawn at 555×416.25,
                    // centred horizontally below a 40-point top margin.
                    val scale = min(555f / bitmap.width, 762f / bitmap.height)
                    val width = bitmap.width * scale
                    val height = bitmap.height * scale
                    page.canvas.drawBitmap(bitmap, null, RectF((595f - width) / 2f, 40f, (595f + width) / 2f, 40f + height), paint)
                    paint.textSize = 10f
                    page.canvas.drawText("DriveMax · ${index + 1}/${rows.size}", 20f, 825f, paint)
                    doc.finishPage(page)
                    // Records one single-page range per rendered row, at its list index, for the
                    // print write callback.
                    written += PageRange(index, index)
                } finally {
                    // Recycling in finally frees the bitmap even if drawing or finishing the page
                    // throws.
                    bitmap.recycle()
                }
            }
            checkOwner(owner, rows)
            check(allowed() && !cancelled())
            // Every write rechecks permission, cancellation and ownership, so a change during
            // output throws and stops the PDF partway.
            val guard = object : FilterOutputStream(output) {
                override fun write(value: Int) {
                    check(allowed() && !cancelled())
                    checkOwner(owner, rows)
                    out.write(value)
                }

                override fun write(buffer: ByteArray, offset: Int, length: Int) {
                    check(allowed() && !cancelled())
                    checkOwner(owner, rows)
                    out.write(buffer, offset, length)
                }
            }
            doc.writeTo(guard)
            check(allowed())
            checkOwner(owner, rows)
            return written.toTypedArray()
        } finally {
            doc.close()
        }
    }

    fun print(context: Context, owner: String, rows: List<OfferCaptureRecord>, allowed: () -> Boolean = { true }) {
        check(allowed())
        checkOwner(owner, rows)
        (context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: error("Impressão indisponível")).print(
            "DriveMax cartões",
            object : PrintDocumentAdapter() {
                override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes?, signal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
                    if (signal?.isCanceled == true) return callback?.onLayoutCancelled() ?: Unit
                    if (!allowed() || !DriverHistoryStore.ownerUnchanged(owner)) return callback?.onLayoutFailed("Conta alterada") ?: Unit
                    // The page count equals rows.size because pdf emits one page per row.
                    callback?.onLayoutFinished(PrintDocumentInfo.Builder("DriveMax-cartoes.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(rows.size).build(), true)
                }

                override fun onWrite(pages: Array<PageRange>?, destination: ParcelFileDescriptor?, signal: CancellationSignal?, callback: WriteResultCallback?) {
                    try {
                        check(destination != null)
                        // The use block closes the descriptor stream whether pdf returns or
                        // throws.
                        val written = FileOutputStream(destination.fileDescriptor).use {
                            pdf(context, owner, rows, it, { signal?.isCanceled == true }, pages, allowed)
                        }
                        callback?.onWriteFinished(written)
                    } catch (e: Exception) {
                        // Any exception, including failed checks, is reported as cancelled if the
                        // signal was set and as failed otherwise.
                        if (signal?.isCanceled == true) callback?.onWriteCancelled() else callback?.onWriteFailed("Não foi possível preparar a seleção.")
                    }
                }
            },
            PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
        )
    }
}
