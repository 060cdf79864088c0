/*
 * Builds a four-sheet driver summary document from a SummaryReportR344, with Portuguese labels by
 * default and English ones when en is true. The summary sheet has four fixed header rows followed
 * by notices and overall metrics. The other three sheets reuse those fixed rows, then add blocks
 * per provider, per day and provider, and per metric.
 */
package br.com.calvizo.app

import java.time.format.DateTimeFormatter

object DriverSummaryDocumentsR344 {
    fun document(report: SummaryReportR344, en: Boolean = false): DriverDocumentR344 {
        // Style 1 marks the brand row and style 2 marks section headings; value rows use 0.
        fun row(label: String, value: String = "", style: Int = 0) =
            FinancialReportDocument.Row(label, value, style = style)
        val header = arrayOf(
            row("DRIVEMAX", style = 1),
            row(t(en, "Resumo", "Summary"), "${report.range.start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} — ${report.range.endInclusive.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}"),
            row(t(en, "Aplicativo", "App"), summaryProviderR344(report.provider, en)),
            row(t(en, "Fuso", "Time zone"), report.range.zone.id)
        ).toMutableList().apply {
            // Notices and metrics go after the four fixed rows, so the other sheets can trim them
            // back off the end.
            report.notices.forEach { add(row(t(en, "Atenção", "Notice"), it)) }
            report.metrics.forEach { add(row(it.title, summaryMetricTextR344(it, en))) }
        }
        // Dropping exactly the appended notice and metric rows leaves the four fixed rows: 2
        // notices and 3 metrics make 9 rows, and dropping 5 keeps 4.
        val providers = arrayOf(*header.dropLast(report.metrics.size + report.notices.size).toTypedArray()).toMutableList().apply {
            report.providerRows.forEach { item ->
                add(row(summaryProviderR344(item.provider, en), style = 2))
                item.metrics.forEach { metric -> add(row(metric.title, summaryMetricTextR344(metric, en))) }
            }
        }
        val daily = arrayOf(*header.dropLast(report.metrics.size + report.notices.size).toTypedArray()).toMutableList().apply {
            report.dayProviderRows.forEach { item ->
                val date = item.day?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: "—"
                add(row("$date · ${summaryProviderR344(item.provider, en)}", style = 2))
                item.metrics.forEach { metric -> add(row(metric.title, summaryMetricTextR344(metric, en))) }
            }
        }
        val sources = arrayOf(*header.dropLast(report.metrics.size + report.notices.size).toTypedArray()).toMutableList().apply {
            report.metrics.forEach { metric ->
                add(row(metric.title, style = 2))
                add(row(t(en, "Valor", "Value"), summaryMetricTextR344(metric, en)))
                // Each metric gets a heading, its formatted value and its help text.
                add(row(t(en, "Cálculo e bases", "Calculation and sources"), metric.help))
            }
        }
        return DriverDocumentR344(
            title = t(en, "Resumo DriveMax", "DriveMax summary"),
            filename = "DriveMax_Resumo_${report.range.start}_${report.range.endInclusive}",
            sheets = listOf(
                FinancialReportDocument.Sheet(t(en, "Resumo", "Summary"), header),
                FinancialReportDocument.Sheet(t(en, "Por aplicativo", "By app"), providers),
                FinancialReportDocument.Sheet(t(en, "Por data e app", "By date and app"), daily),
                FinancialReportDocument.Sheet(t(en, "Cálculos utilizados", "Calculation sources"), sources)
            )
        )
    }

    /**
     * Returns the English text when en is true, otherwise the Portuguese one.
     */
    private fun t(en: Boolean, pt: String, englishText: String) = if (en) englishText else pt
}
