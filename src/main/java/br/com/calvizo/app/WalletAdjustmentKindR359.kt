/*
 * The kinds of wallet adjustment recorded in the journal.
 */
package br.com.calvizo.app

enum class WalletAdjustmentKindR359 { REFUND, VOID_RECEIPT, HIDE }
