/*
 * Holds edited receipt figures: received amount, completion moment, kilometres and minutes.
 */
package br.com.calvizo.app

data class WalletReceiptEditInputR361(
    val receivedAmount: Double,
    val completedAt: Long,
    val km: Double,
    val minutes: Double
)
