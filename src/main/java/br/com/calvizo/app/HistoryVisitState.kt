/*
 * Tracks whether a history visit is open: "decisoes" opens it, three follow-up pages keep it, and
 * any other page resets everything.
 */
package br.com.calvizo.app

data class HistoryVisitState(
    val day: String? = null,
    val open: Boolean = false,
) {
    fun onPage(page: String): HistoryVisitState =
        when {
            page == "decisoes" -> copy(open = true)
            open && page in setOf("lancamento", "analise", "captured_batch") -> this
            else -> HistoryVisitState()
        }
}
