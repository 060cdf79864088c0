/*
 * Builds the edit preparation for a wallet row and turns any exception into a data_error
 * preparation.
 */
package br.com.calvizo.app

import android.content.Context

internal fun prepareReceiptEdit(context: Context, owner: String, guard: () -> Boolean, row: UnifiedWalletRowR342): WalletReceiptEditPreparationR361 =
    runCatching { WalletEditStoreR361(context, owner, guard).prepare(row) }
        .getOrElse { WalletReceiptEditPreparationR361("data_error") }
