/*
 * Holds one report's content, rejects inconsistent tables or maps at construction, and recomputes
 * page count, filename and period label on each read.
 */
package br.com.calvizo.app

import java.time.format.DateTimeFormatter

data class ReportDocumentR363(
    val kind: ReportKindR363,
    val period: FinancialPeriodRange,
    val filterLabel: String,
    val metrics: List<ReportMetricR363>,
    val summaryGroups: List<ReportGroupR363>,
    val detailGroups: List<ReportGroupR363>,
    val columns: List<String>,
    val rows: List<ReportTableRowR363>,
    val notes: List<String>,
    val mapImageDataUri: String? = null,
    val mapDescription: String? = null,
    val empty: Boolean = false
) {
    init {
        require(summaryGroups.size <= 8 && detailGroups.size <= 8)
        // Every row must carry exactly one cell per column, and no two rows may share an identity.
        require(rows.all { row -> row.cells.size == columns.size })
        require(rows.map(ReportTableRowR363::identity).distinct().size == rows.size)
        // A map image, when present, must be an inline base64 PNG data URI.
        require(mapImageDataUri == null || mapImageDataUri.startsWith("data:image/png;base64,"))
    }
    /**
     * Statements defer to the page plan; other kinds take two pages when detail groups exist or a
     * ZONES report has both a map and notes, otherwise one.
     */
    val pageCount: Int
        get() = if (kind == ReportKindR363.STATEMENT) CashStatementPagePlanR374.pageCount(rows.size, notes) else if (detailGroups.isEmpty() && !(kind == ReportKindR363.ZONES && mapImageDataUri != null && notes.isNotEmpty())) 1 else 2
    val filename: String get() = "DriveMax_${kind.name}_${period.start}_${period.endInclusive}"
    val periodLabel: String get() = "${period.start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} a ${period.endInclusive.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}"
}
