/*
 * Builds one self-contained HTML report string of one or two page sections from a report document,
 * escaping the text values it injects. render splits the metrics into primary and secondary lists
 * and uses local helpers for the header, group cards and metric cards. It concatenates their
 * output with inline CSS for wide screens, narrow screens and A4 print. A second section appears
 * only when pageCount is 2. Group times are formatted in the document period's zone.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * A stateless object, so escape and render can be called from any caller without setup.
 */
object ReportHtmlR363 {
    /**
     * "&" is replaced first; otherwise the "&" inside "&lt;" would turn into "&amp;lt;". For
     * example, "a<b" becomes "a&lt;b". Both quote kinds are escaped, so the output fits any
     * attribute quoting.
     */
    fun escape(value: String): String {
        // Drops control characters other than newline and tab before HTML-escaping.
        return value
            .filter { it == '\n' || it == '\t' || it.code >= 32 }
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    fun render(document: ReportDocumentR363, logoDataUri: String): String {
        // Throws IllegalArgumentException unless the logo is a base64 PNG data URI, so a plain URL
        // or another image type fails before any HTML is built.
        require(logoDataUri.startsWith("data:image/png;base64,"))
        // filter keeps the original order, and each metric falls into exactly one of the two
        // lists.
        val primary = document.metrics.filter { it.primary }
        val secondary = document.metrics.filter { !it.primary }
        // This is true only with two pages and a map image. In that case the notes block leaves
        // page one, which holds the map, and follows page two's detail groups. With pageCount 1
        // and a map, it is false and the notes stay on page one.
        val mapOnSecondPage = document.pageCount == 2 && document.mapImageDataUri != null
        // The page label is "page/pageCount", for example "2/2". The logo URI is escaped even
        // though it passed the prefix check.
        fun renderHeader(page: Int): String {
            return "<header><img class=\"logo\" src=\"${escape(logoDataUri)}\" alt=\"DriveMax\"><div><h1>${escape(document.kind.title)}</h1><p>${escape(document.periodLabel)}</p><p>${escape(document.filterLabel)} · ${escape(document.period.zone.id)}</p></div><span class=\"page-number\">$page/${document.pageCount}</span></header>"
        }

        fun renderGroup(group: ReportGroupR363): String {
            // Each field is destructured into a label and a value. Only value.text is shown,
            // right-aligned by the .line CSS.
            val fields = group.fields.joinToString("") { (label, value) ->
                "<p class=\"line\"><span>${escape(label)}</span><strong>${escape(value.text)}</strong></p>"
            }
            // The time range is added only when start is set. Start and end are epoch
            // milliseconds, and both use the same pattern.
            val period = group.start?.let {
                val from = Instant.ofEpochMilli(it).atZone(document.period.zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
                // A null end falls back to start, so a single-instant group shows the same
                // timestamp on both sides of the dash.
                val to = Instant.ofEpochMilli(group.end ?: it).atZone(document.period.zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
                "<small>${escape(from)} — ${escape(to)}</small>"
            }.orEmpty()
            return "<article class=\"group\"><div class=\"group-title\"><b>${escape(group.title)}</b><span>${group.quantity} registro(s)</span></div>$fields$period</article>"
        }
        fun metric(value: ReportMetricR363): String {
            // A null number gives no tone class. Below zero gives "negative", which is red in the
            // CSS. Zero and above give "positive", so -12.5 is red and 0 is green.
            val tone = value.value.number?.let { if (it < 0) "negative" else "positive" }.orEmpty()
            return "<article class=\"metric\"><b>${escape(value.label)}</b><strong class=\"$tone\">${escape(value.value.text)}</strong><small>${escape(value.description)}</small></article>"
        }
        val primaryHtml = primary.joinToString("") { metric(it) }
        val secondaryHtml = secondary.joinToString("") { metric(it) }
        // The notes are built once and inserted on exactly one page, chosen by mapOnSecondPage.
        val notesHtml = "<aside class=\"notes\">${document.notes.joinToString("") { "<p>${escape(it)}</p>" }}</aside>"
        // Only page two uses this heading. It reads as notes when there are no detail groups to
        // list.
        val detailTitle = if (document.detailGroups.isEmpty()) "Notas do período" else "Detalhes do período"
        // Page one holds the header and the "Sem registros" banner when document.empty is set. It
        // also holds the primary metrics (three columns), the secondary metrics (two columns), and
        // the map image, or else mapDescription, or else nothing. Then come the summary groups,
        // the notes unless moved, and the footer. Any pageCount other than 2 yields a single
        // section. In print, break-after on each page except the last puts each section on its own
        // sheet.
        return """<!doctype html><html lang="pt-BR"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>${escape(document.kind.title)}</title><style>
        *{box-sizing:border-box}html,body{margin:0;color:#006c50;background:#fff8ee;font-family:Arial,sans-serif;font-size:12px}body{padding:16px}.page{max-width:780px;min-height:950px;margin:0 auto 20px;background:white;padding:28px;border:1px solid #e9f1df;border-radius:18px}header{display:flex;align-items:center;gap:18px;border-bottom:2px solid #00855d;border-image:linear-gradient(90deg,#ffd84a,#ff8b30,#ff6053) 1;padding-bottom:18px;margin-bottom:20px}.logo{width:185px;height:65px;object-fit:contain}h1{font-size:21px;margin:0 0 7px}p{margin:5px 0;line-height:1.4}header p{font-size:11px;color:#006c50}.page-number{margin-left:auto;align-self:flex-start;font-size:11px}.metrics{display:grid;grid-template-columns:repeat(3,minmax(0,1fr));gap:10px}.metric{padding:14px;border:1px solid #e9f1df;border-radius:12px;background:#fff8ee;min-width:0}.metric b{display:block;font-size:12px}.metric strong{display:block;font-size:23px;margin:10px 0;overflow-wrap:anywhere}.metric small{color:#006c50;line-height:1.4;display:block}.secondary{margin:16px 0;display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:8px}.secondary .metric{padding:10px;background:#fff}.secondary strong{font-size:16px;margin:6px 0}.groups{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:10px;margin:15px 0}.group{border:1px solid #e9f1df;border-radius:12px;padding:13px;break-inside:avoid}.group-title{display:flex;justify-content:space-between;gap:12px;margin-bottom:9px}.group-title span,small{font-size:10px;color:#006c50}.line{display:flex;justify-content:space-between;gap:10px;font-size:11px}.line strong{text-align:right}.notes{border-top:1px solid #e9f1df;padding-top:10px;margin-top:16px;font-size:10px;line-height:1.4;color:#006c50}.empty{text-align:center;padding:32px;font-size:18px;font-weight:bold}.map{width:180mm;max-width:100%;aspect-ratio:3/2;object-fit:contain;border:1px solid #e9f1df;display:block;margin:12px auto}.map-state{text-align:center;border:1px dashed #e9f1df;padding:30px;margin:14px 0}.negative{color:#a82930}.positive{color:#00855d}footer{font-size:10px;color:#006c50;border-top:1px solid #e9f1df;margin-top:18px;padding-top:8px}
        @media(max-width:520px){body{padding:6px}.page{padding:17px;min-height:0}header{flex-wrap:wrap;gap:8px}.logo{width:160px;height:55px}h1{font-size:18px}.metrics{grid-template-columns:1fr}.secondary,.groups{grid-template-columns:1fr}.metric strong{font-size:22px}}
        @page{size:A4;margin:12mm 15mm}@media print{html,body{padding:0;margin:0;background:white;font-size:10pt;-webkit-print-color-adjust:exact;print-color-adjust:exact}.page{width:180mm;min-height:269mm;max-width:none;border:0;border-radius:0;padding:0;margin:0;break-after:page}.page:last-child{break-after:auto}header{margin-bottom:12px;padding-bottom:12px}.logo{width:155px;height:55px}h1{font-size:16pt}.metrics{grid-template-columns:repeat(3,minmax(0,1fr))}.secondary,.groups{grid-template-columns:repeat(2,minmax(0,1fr))}.metric{padding:12px}.metric strong{font-size:18pt}.secondary strong{font-size:12pt}.group{padding:10px}.map{width:180mm;height:120mm}.notes{font-size:8pt}.line{font-size:9pt}footer{font-size:8pt}}
        </style></head><body><section class="page">${renderHeader(1)}${if (document.empty) "<div class=\"empty\">Sem registros</div>" else ""}<div class="metrics">$primaryHtml</div><div class="secondary">$secondaryHtml</div>${document.mapImageDataUri?.let { "<img class=\"map\" src=\"${escape(it)}\" alt=\"Mapa com escala automática\">" } ?: document.mapDescription?.let { "<div class=\"map-state\">${escape(it)}</div>" }.orEmpty()}<div class="groups">${document.summaryGroups.joinToString("") { renderGroup(it) }}</div>${if (mapOnSecondPage) "" else notesHtml}<footer>DriveMax · Valores registrados e estimativas identificadas. Detalhes completos no aplicativo e no Excel.</footer></section>${if (document.pageCount == 2) """<section class="page">${renderHeader(2)}<h2>${escape(detailTitle)}</h2><div class="groups">${document.detailGroups.joinToString("") { renderGroup(it) }}</div>${if (mapOnSecondPage) notesHtml else ""}<footer>Grupos conciliados · ${document.rows.size} registros selecionados · Dados completos na aba Lançamentos.</footer></section>""" else ""}</body></html>"""
    }
}
