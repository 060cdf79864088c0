/*
 * Groups an owner with its receipt targets and a lambda that reports whether invocation is
 * allowed.
 */
package br.com.calvizo.app

internal data class WalletReceiptInvocationR344(
    val owner: String,
    val targets: List<UnifiedWalletReceiptRulesR344.Target>,
    val allowed: () -> Boolean
)
