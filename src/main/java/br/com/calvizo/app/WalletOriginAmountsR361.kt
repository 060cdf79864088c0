/*
 * Original, refunded and net amounts, any of which may be null.
 */
package br.com.calvizo.app

data class WalletOriginAmountsR361(val original: Double?, val refunded: Double?, val net: Double?)
