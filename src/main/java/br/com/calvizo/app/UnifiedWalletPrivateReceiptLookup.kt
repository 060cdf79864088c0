package br.com.calvizo.app

import android.content.Context

/**
 * Loads the private receipt target for the row; null when the scope is inactive or loading fails.
 */
internal suspend fun unifiedWalletPrivateReceiptLookup(
    guard: () -> Boolean,
    row: UnifiedWalletRowR342,
    context: Context,
    owner: String,
): WalletPrivateReceiptTargetR361? = runCatching {
    // Throws when the scope is inactive, so the lookup yields null before any store is read.
    check(guard())
    walletPrivateReceiptTargetR361(
        row = row,
        quotes = PrivateTripQuoteStore(
            context = context,
            owner = owner,
            allowed = guard,
        ).all(),
        allowed = guard,
    )
}.getOrNull()
