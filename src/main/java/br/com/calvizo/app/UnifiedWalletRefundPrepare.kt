/*
 * Runs WalletRefundStoreR359.prepare on the row's detail and wraps it in a Result, so thrown
 * failures come back as values.
 */
package br.com.calvizo.app

import android.content.Context

internal suspend fun unifiedWalletRefundPrepare(
    context: Context,
    owner: String,
    guard: () -> Boolean,
    row: UnifiedWalletRowR342,
): Result<WalletRefundTargetR359> = runCatching {
    WalletRefundStoreR359(context, owner, guard).prepare(row.detail)
}
