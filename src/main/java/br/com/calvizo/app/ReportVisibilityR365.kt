package br.com.calvizo.app

object ReportVisibilityR365 {
    /**
     * Only the event rows are dropped when excluded; every other field is kept.
     */
    fun forPreview(document: ReportDocumentR363, includeEvents: Boolean): ReportDocumentR363 = if (includeEvents) document else document.copy(rows = emptyList())
}
