package br.com.calvizo.app

/**
 * Exportação CSV do documento, com BOM UTF-8 e separador de ponto e vírgula.
 */
object ReportCsvR363 {
    fun bytes(document: ReportDocumentR363): ByteArray {
        // Prefixa com apóstrofo valores que começam como fórmula e escapa aspas.
        fun cell(raw: String): String {
            // Leading whitespace is skipped for the check, so " =x" is also prefixed, becoming "'
            // =x".
            val safe = if (raw.trimStart().firstOrNull() in setOf('=', '+', '-', '@')) "'$raw" else raw
            // Quoting every cell keeps semicolons and line breaks inside a single field.
            return "\"${safe.replace("\"", "\"\"")}\""
        }
        val lines = buildList {
            add(listOf("Relatório", document.kind.title))
            add(listOf("Período", document.periodLabel))
            add(listOf("Filtro", document.filterLabel))
            add(document.columns)
            document.rows.forEach { row -> add(row.cells.map { it.text }) }
        }
        val csv = buildString {
            // The BOM precedes all rows and marks the text as UTF-8.
            append('\uFEFF')
            lines.forEach { row -> append(row.joinToString(";") { cell(it) }); append("\r\n") }
        }
        return csv.toByteArray(Charsets.UTF_8)
    }
}
