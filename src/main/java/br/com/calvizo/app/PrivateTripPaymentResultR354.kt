/*
 * Pairs an outcome code with an optional summary; only the codes "saved" and "already_saved" count
 * as ok.
 */
package br.com.calvizo.app

data class PrivateTripPaymentResultR354(
    val code: String,
    val summary: PrivateTripPaymentSummaryR354? = null,
) {
    val ok: Boolean get() = code == "saved" || code == "already_saved"
    val alreadySaved: Boolean get() = code == "already_saved"
}
