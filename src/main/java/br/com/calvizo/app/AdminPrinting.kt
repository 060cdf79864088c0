/*
 * Turns server JSON into plain text lines for printing, either one user's record or a paged admin
 * listing with an optional revenue summary, and prints them on Android as an A4 PDF. userLines and
 * listLines only build strings. print passes those strings to a private adapter. Its onLayout
 * wraps the lines and splits them into the pages field, and onWrite reads that field to draw each
 * page. onWrite therefore depends on onLayout having run first, because pages starts empty.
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
import java.time.OffsetDateTime
import org.json.JSONObject

object AdminPrinting {
    fun userLines(detail: JSONObject): List<String> = buildList {
        // Missing user or access objects fall back to empty objects, so the admText calls below
        // still have a receiver.
        val user = detail.optJSONObject("user") ?: JSONObject(); val access = detail.optJSONObject("access") ?: JSONObject()
        add("FICHA INTEGRADA — ${user.admText("full_name")}"); add(user.admText("email")); add("ID: ${user.admText("user_id")}")
        add("Telefone: ${user.admText("whatsapp")}"); add("Veículo: ${user.admText("vehicle_model")} · ${user.admText("vehicle_year")}")
        add("Conta: ${adminPlanLabel(access.admText("plan"))} · Fim: ${access.admText("expires_at")}")
        add("PAGAMENTOS MERCADO PAGO — até 25 registros mais recentes")
        (detail.optJSONObject("mercadopago") ?: detail.optJSONObject("pagbank"))?.admRows("items")?.forEach {
            add("${it.admText("created_at")} · ${AdminRules.money(it.optLong("amount_cents"))} · ${it.admText("status")} · ${it.admText("environment")}")
        }
        add("RECEBIMENTOS MANUAIS — até 25 registros mais recentes")
        detail.admRows("manual_receipts").forEach {
            add("${it.admText("created_at")} · ${AdminRules.money(it.optLong("amount_cents"))} · ${it.admText("status")} · ${it.admText("reference")}")
        }
        add("ACESSOS")
        detail.admRows("modules").forEach {
            // A module key that is not in AdminRules.modules is printed as its raw key.
            val label = AdminRules.modules[it.admText("module")] ?: it.admText("module")
            add("$label: ${if (it.optBoolean("enabled")) "Liberado" else "Restrito"} · ${it.admText("expires_at")}")
        }
        add("VOUCHERS EMITIDOS — sem receita; até 100 registros mais recentes")
        detail.admRows("vouchers").forEach { add("${it.admText("code")} · ${it.admText("status")} · ${it.admText("recipient_name")}") }
        add("Uso restrito ao SuperAdmin. Documento administrativo, não é comprovante bancário.")
    }

    fun listLines(section: String, page: JSONObject?, report: JSONObject?, offset: Int): List<String> = buildList {
        add("DRIVEMAX — ADMINISTRATIVO"); add("Emitido em: ${OffsetDateTime.now()}")
        // The revenue block appears only for the accounts and finance sections, and only when a
        // report was supplied.
        if (section in setOf("accounts", "finance") && report != null) {
            add("PERÍODO: ${report.optInt("first_month")}/${report.optInt("year")} a ${report.optInt("last_month")}/${report.optInt("year")}")
            add("TOTAL: ${AdminRules.money(report.optLong("total_cents"))} · ${report.optLong("payer_count")} pagantes")
            add("Caixa: confirmações registradas em São Paulo; antes de taxas. Básico gratuito.")
            report.admRows("plans").forEach { plan ->
                add("${adminPlanLabel(plan.admText("plan"))}: ${plan.optLong("user_count")} usuários atuais; ${plan.optLong("payer_count")} pagantes no período; subtotal ${AdminRules.money(plan.optLong("net_cents"))}")
                plan.admRows("months").forEach { month ->
                    val m = adminMonths[(month.optInt("month", 1) - 1).coerceIn(0, 11)]
                    add("  $m: ${AdminRules.money(month.optLong("net_cents"))} · Banco ${AdminRules.money(month.optLong("paid_cents"))} · Devolvido ${AdminRules.money(month.optLong("refunded_cents"))} · Manual ${AdminRules.money(month.optLong("manual_cents"))}")
                }
            }
            add("Vouchers: ${report.optLong("voucher_count")} emitidos; ${report.optLong("voucher_used_count")} utilizados; não compõem receita.")
            add("Pagamentos de teste excluídos dos totais reais.")
        }
        // The page number assumes 25 records per page. For example, offset 50 gives 50 / 25 + 1 =
        // 3.
        add("RESULTADOS DA PESQUISA — página ${offset / 25 + 1}; somente registros apresentados")
        page?.admRows("items")?.forEach {
            add(
                if (section == "finance") "${it.admText("email")} · ${it.admText("id")} · ${AdminRules.money(it.optLong("amount_cents"))} · ${it.admText("source")} · ${it.admText("status")}"
                else "${it.admText("full_name")} · ${it.admText("email")} · ${it.admText("user_id")}"
            )
        }
        // The notice is added only when has_more is explicitly true. A null page or a missing flag
        // adds nothing.
        if (page?.optBoolean("has_more") == true) add("Há outros resultados. Navegue até a próxima página para consultá-los.")
        add("Uso administrativo restrito. Não compartilhar dados pessoais sem autorização.")
    }

    fun print(context: Context, title: String, lines: List<String>) {
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The print job starts with A4 as the requested media size.
        manager.print(title, Adapter(title, lines), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
    }

    private class Adapter(val title: String, val lines: List<String>) : PrintDocumentAdapter() {
        /**
         * onLayout fills this field and onWrite reads it, one list of text rows per output page.
         */
        private var pages = emptyList<List<String>>()

        override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
            // A cancelled layout is reported to the callback and leaves pages unchanged.
            if (cancel?.isCanceled == true) return callback?.onLayoutCancelled() ?: Unit
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f }
            // 595 pt of A4 width minus two 40 pt margins gives 515.
            val width = 515f // Margem de 40 pt em cada lado da página A4.
            val wrapped = lines.flatMap { wrap(it, paint, width) }
            // With 43 rows per page, the last row's baseline sits at 75 + 42 * 16 = 747, above the
            // footer at 810. Empty input still yields one blank page, so the page count is never
            // zero.
            pages = wrapped.chunked(43).ifEmpty { listOf(emptyList()) }
            callback?.onLayoutFinished(PrintDocumentInfo.Builder("$title.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages.size).build(), true)
        }

        override fun onWrite(requested: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancel: CancellationSignal?, callback: WriteResultCallback?) {
            if (destination == null) return callback?.onWriteFailed("Destino de impressão indisponível.") ?: Unit
            val document = PdfDocument(); val written = mutableListOf<PageRange>()
            try {
                pages.forEachIndexed { index, content ->
                    if (cancel?.isCanceled == true) { callback?.onWriteCancelled(); return }
                    // A null request selects every page. PageRange bounds are inclusive, so a
                    // range of 0..2 selects indexes 0, 1 and 2.
                    val selected = requested?.any { index in it.start..it.end } != false
                    if (!selected) return@forEachIndexed
                    // The page is 595 by 842 points, which is A4, and page numbers are 1-based.
                    val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, index + 1).create())
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    paint.color = Color.rgb(0, 110, 80); paint.textSize = 15f; paint.isFakeBoldText = true
                    page.canvas.drawText("DRIVEMAX · ADMINISTRATIVO", 40f, 43f, paint)
                    paint.color = Color.DKGRAY; paint.textSize = 10f; paint.isFakeBoldText = false
                    // Baselines start at y 75 and step 16 pt per row, matching the 43-row chunking
                    // above.
                    content.forEachIndexed { row, line -> page.canvas.drawText(line, 40f, 75f + row * 16f, paint) }
                    page.canvas.drawText("Restrito · ${index + 1}/${pages.size}", 40f, 810f, paint)
                    // Only the pages actually drawn are recorded, and this list is what
                    // onWriteFinished reports.
                    document.finishPage(page); written += PageRange(index, index)
                }
                // Output is written only after every selected page is finished. Any exception
                // during drawing or writing is reported as a failure.
                FileOutputStream(destination.fileDescriptor).use(document::writeTo); callback?.onWriteFinished(written.toTypedArray())
            } catch (_: Exception) { callback?.onWriteFailed("Não foi possível preparar o documento.") } finally { document.close() }
        }

        private fun wrap(value: String, paint: Paint, width: Float): List<String> {
            // An empty input keeps one blank row instead of disappearing from the layout.
            if (value.isEmpty()) return listOf("")
            val lines = mutableListOf<String>(); var rest = value
            while (rest.isNotEmpty()) {
                // breakText returns how many characters fit in the width. Forcing at least 1 keeps
                // the loop moving even when a single character is wider than the line.
                val limit = paint.breakText(rest, true, width, null).coerceAtLeast(1)
                // The code breaks at the last space at or before limit, but only if that space
                // lies past half of limit. With limit 80, a space at 70 splits there, while a
                // space at 30 is ignored and the text is cut at 80.
                val split = if (limit >= rest.length) limit else rest.lastIndexOf(' ', limit).takeIf { it > limit / 2 } ?: limit
                // trimStart drops the space left at the front of the next piece, so continuation
                // lines do not start indented.
                lines += rest.substring(0, split); rest = rest.substring(split).trimStart()
            }
            return lines
        }
    }
}
