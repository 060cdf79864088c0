/*
 * Pairs a route string with the private trip quote it belongs to.
 */
package br.com.calvizo.app

data class WalletPrivateReceiptTargetR361(
    val route: String,
    val quote: PrivateTripQuote
)
