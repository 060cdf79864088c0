/*
 * Saves an edit through the store with the invocation's owner, guard, target and request id. Any
 * exception becomes a data_error result.
 */
package br.com.calvizo.app

import android.content.Context

internal fun saveReceiptEditResult(context: Context, action: WalletEditInvocationR361, input: WalletReceiptEditInputR361): WalletReceiptEditResultR361 =
    runCatching {
        WalletEditStoreR361(context, action.owner, action.allowed)
            .save(action.target, input, action.requestId)
    }.getOrElse { WalletReceiptEditResultR361("data_error") }
