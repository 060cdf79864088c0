/*
 * Immutable record of one wallet adjustment, tied to an operation, kind and source.
 */
package br.com.calvizo.app

data class WalletAdjustmentR359(
    val id: String,
    val operationId: String,
    val kind: WalletAdjustmentKindR359,
    val source: WalletReceiptSourceR359,
    val amountCents: Long,
    val at: Long,
)
