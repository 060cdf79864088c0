/*
 * Turns private trips into plain-text documents and prints them through Android's print service as
 * an A4 PDF, one page per trip. For each quote, print uses the payment summary when paymentRows
 * has an entry, otherwise a single receipt, otherwise the quote itself. All texts are built once,
 * before the print job starts. The owner check and allowed() run before building, in onLayout, in
 * onWrite before each page and again just before the PDF bytes are written, so an account change
 * cancels or fails the job at any stage.
 */
package br.com.calvizo.app

import android.content.Context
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

object PrivateTripPrint {
    fun document(q: PrivateTripQuote): String = buildString {
        appendLine("ORÇAMENTO · VIAGEM PARTICULAR"); appendLine("DriveMax · Ref. ${q.id}"); appendLine("Emissão: ${agendaTime(q.createdAt)}")
        // The scheduled line appears only when scheduledAt is not null.
        appendLine("Serviço: ${q.title}"); appendLine("Cliente: ${q.customer}"); q.scheduledAt?.let { appendLine("Agendado: ${agendaTime(it)}") }
        appendLine("Percurso previsto: ${DisplayAmounts.distance(q.plannedKm,2)}")
        appendLine("Duração prevista: ${FinancialHistoryPresentation.number(q.plannedMinutes,0)} min")
        appendLine("Valor previsto: ${DisplayAmounts.money(q.plannedAmount)}")
        appendLine("Orçamento não comprova recebimento. Valores sujeitos ao acordo entre cliente e motorista.")
    }

    fun paymentDocument(q: PrivateTripQuote, payments: List<PrivateTripEntry>): String = buildString {
        // Elvis binds tighter than ==, so each entry is matched by its tripId, or by its own id
        // when tripId is null, against the quote id; an empty list also fails with
        // IllegalArgumentException.
        require(payments.isNotEmpty() && payments.all { it.tripId ?: it.id == q.id })
        appendLine("RESUMO DE RECEBIMENTOS · VIAGEM PARTICULAR"); appendLine("DriveMax · Ref. ${q.id}"); appendLine("Serviço: ${q.title}")
        if (q.customer.isNotBlank()) appendLine("Cliente: ${q.customer}")
        payments.sortedBy { it.confirmedAt }.forEach { e ->
            val label = if (e.adjustmentKind == "refund") "Devolução / estorno" else when (e.paymentPhase) {
                PrivateTripPaymentPhaseR354.ADVANCE        -> "Adiantamento"
                PrivateTripPaymentPhaseR354.SETTLEMENT     -> if (e.amount == 0.0) "Viagem efetivada sem novo recebimento" else "Acerto"
                null                                       -> "Recebimento anterior"
            }
            appendLine("$label · ${agendaTime(e.confirmedAt)} · ${NumericInputFormatsR335.money(e.amount)}")
        }
        appendLine("Total dos recebimentos acima: ${NumericInputFormatsR335.money(payments.sumOf { it.amount })}")
        if (payments.any { it.adjustmentKind == "refund" }) appendLine("Total líquido: recebimentos menos devoluções, pelas datas acima.")
        appendLine("Recebimentos declarados pelo motorista. Não confirma transação bancária e não substitui documento fiscal.")
    }

    fun print(
        context: Context, owner: String, quotes: List<PrivateTripQuote>,
        receipts: Map<String, PrivateTripEntry> = emptyMap(),
        paymentRows: Map<String, List<PrivateTripEntry>> = emptyMap(),
        allowed: () -> Boolean = { DriverHistoryStore.ownerUnchanged(owner) }
    ) {
        // Both checks fail before the print service is touched: IllegalStateException when the
        // owner changed or allowed() is false, and IllegalArgumentException for an empty quote
        // list.
        check(DriverHistoryStore.ownerUnchanged(owner) && allowed()); require(quotes.isNotEmpty())
        // Example: a quote with no paymentRows entry but with a receipt prints as a receipt. The
        // net line appears only when refundedAmount > 0, so 100 received with 30 refunded shows
        // 70.
        val texts = quotes.map { q ->
            paymentRows[q.id]?.let { paymentDocument(q, it) }
                ?: receipts[q.id]?.let { r ->
                    buildString { appendLine("RECIBO · VIAGEM PARTICULAR"); appendLine("DriveMax · Ref. ${q.id}"); appendLine("Serviço: ${q.title}"); if (q.customer.isNotBlank()) appendLine("Cliente: ${q.customer}"); appendLine("Recebimento: ${agendaTime(r.confirmedAt)}"); appendLine("Valor recebido: ${DisplayAmounts.money(r.amount)}"); if (r.refundedAmount > 0) { appendLine("Devolvido acumulado: ${DisplayAmounts.money(r.refundedAmount)}"); appendLine("Líquido recebido: ${DisplayAmounts.money(r.amount-r.refundedAmount)}") }; appendLine("Recebimento declarado pelo motorista. Não comprova transação bancária e não substitui documento fiscal.") }
                } ?: document(q)
        }
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        manager.print("DriveMax · Orçamentos", object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes, c: CancellationSignal, cb: LayoutResultCallback, meta: Bundle?) {
                // Page count equals the number of texts, so page i always holds quotes[i]; true
                // tells the framework the layout changed.
                if (c.isCanceled || !DriverHistoryStore.ownerUnchanged(owner) || !allowed()) cb.onLayoutCancelled()
                else cb.onLayoutFinished(PrintDocumentInfo.Builder("DriveMax-orcamentos.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(texts.size).build(), true)
            }
            override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal, cb: WriteResultCallback) {
                if (!DriverHistoryStore.ownerUnchanged(owner) || !allowed()) { cb.onWriteFailed("A conta mudou."); return }
                try {
                    val pdf = PdfDocument(); try {
                        texts.forEachIndexed { i, text ->
                            if (cancel.isCanceled || !DriverHistoryStore.ownerUnchanged(owner) || !allowed()) throw IllegalStateException("cancel")
                            // PageRange indices are zero-based like i, while the PDF page number
                            // is i + 1.
                            if (pages.any { i in it.start..it.end }) {
                                // 595 x 842 points is A4 at 72 points per inch.
                                val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, i + 1).create())
                                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f }; var y = 48f
                                // Each line is cut into 72-character pieces. ifEmpty keeps a blank
                                // row for empty lines, since chunking "" yields no pieces. Rows
                                // start at y 48 and advance by 19.
                                text.lines().flatMap { it.chunked(72).ifEmpty { listOf("") } }.forEach { page.canvas.drawText(it, 36f, y, paint); y += 19f }
                                pdf.finishPage(page)
                            }
                        }
                        // This last owner check throws inside the try, so no bytes are written and
                        // the job reports failure.
                        check(DriverHistoryStore.ownerUnchanged(owner) && allowed()); FileOutputStream(destination.fileDescriptor).use { pdf.writeTo(it) }
                    } finally { pdf.close() }
                    // Reports the requested ranges as written, because every selected index was
                    // rendered.
                    cb.onWriteFinished(pages)
                } catch (_: Exception) { if (cancel.isCanceled) cb.onWriteCancelled() else cb.onWriteFailed("Não foi possível imprimir. Registros preservados.") }
            }
        }, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
    }
}
