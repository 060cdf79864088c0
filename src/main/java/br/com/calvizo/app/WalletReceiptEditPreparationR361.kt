/*
 * Preparation outcome for a receipt edit; ok holds only when the code equals prepared.
 */
package br.com.calvizo.app

data class WalletReceiptEditPreparationR361(
    val code: String,
    val target: WalletReceiptEditTargetR361? = null
) {
    val ok: Boolean get() = code == "prepared"
}
