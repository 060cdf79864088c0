/*
 * Outcome code of a receipt edit plan; saved, already_saved and unchanged all count as ok, with
 * nextHistory optional.
 */
package br.com.calvizo.app

data class WalletReceiptEditPlanR361(
    val code: String,
    val nextHistory: String? = null
) {
    val ok: Boolean get() = code in setOf("saved", "already_saved", "unchanged")
}
