package br.com.calvizo.app

/**
 * Outcome of saving a report fact; "saved", "already_saved" and "unchanged" leave the stored fact
 * matching the request.
 */
data class ReportFactResultR363(val code: String) {
    val ok: Boolean get() = code in setOf("saved", "already_saved", "unchanged")
}
