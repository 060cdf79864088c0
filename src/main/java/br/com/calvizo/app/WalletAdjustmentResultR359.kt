package br.com.calvizo.app

/**
 * Outcome of a wallet adjustment write (refund, hide); "saved" and "already_saved" are success.
 */
data class WalletAdjustmentResultR359(val code: String) {
    val ok: Boolean get() = code == "saved" || code == "already_saved"
}
