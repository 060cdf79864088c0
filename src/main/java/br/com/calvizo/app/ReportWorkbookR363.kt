package br.com.calvizo.app

/**
 * The report as a workbook: a summary sheet (title, period, filter, metrics and groups), the
 * entries sheet with the document's columns and rows, and the notes. Cells hold the same texts the
 * PDF shows; the logo is not embedded.
 */
object ReportWorkbookR363 {
    @Suppress("UNUSED_PARAMETER")
    fun bytes(document: ReportDocumentR363, logo: ByteArray): ByteArray {
        val summary = buildList {
            add(listOf("DRIVEMAX", document.kind.title))
            add(listOf("Período", document.periodLabel))
            add(listOf("Filtro", document.filterLabel))
            add(emptyList())
            document.metrics.forEach { add(listOf(it.label, it.value.text, it.description)) }
            (document.summaryGroups + document.detailGroups).forEach { group ->
                add(emptyList())
                add(listOf(group.title, group.quantity.toString()))
                group.fields.forEach { (label, value) -> add(listOf(label, value.text)) }
            }
        }
        val entries = listOf(document.columns) + document.rows.map { row -> row.cells.map { it.text } }
        return XlsxWorkbookR344.bytes(listOf("Resumo" to summary, "Lançamentos" to entries, "Notas" to document.notes.map { listOf(it) }))
    }
}
