package br.com.calvizo.app

/**
 * Outcome of a receipt edit; the code is shown through WalletEditRulesR361.message.
 */
data class WalletReceiptEditResultR361(val code: String) {
    val ok: Boolean get() = code == "saved" || code == "already_saved"
}
