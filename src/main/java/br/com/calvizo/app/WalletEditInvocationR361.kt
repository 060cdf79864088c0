/*
 * Carries one receipt edit's owner, target, row and permission check, with requestId defaulting to
 * a random UUID.
 */
package br.com.calvizo.app

import java.util.UUID

internal data class WalletEditInvocationR361(
    val owner: String,
    val target: WalletReceiptEditTargetR361,
    val row: UnifiedWalletRowR342,
    val allowed: () -> Boolean,
    val requestId: String = UUID.randomUUID().toString(),
)
