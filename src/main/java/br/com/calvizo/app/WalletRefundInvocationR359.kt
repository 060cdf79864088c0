/*
 * Refund request data; requestId defaults to a fresh random UUID per instance.
 */
package br.com.calvizo.app

import java.util.UUID

internal data class WalletRefundInvocationR359(
    val owner: String,
    val target: WalletRefundTargetR359,
    val label: String,
    val allowed: () -> Boolean,
    val requestId: String = UUID.randomUUID().toString()
)
