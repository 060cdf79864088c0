package br.com.calvizo.app

/**
 * A withdrawal call: the owner, its requests, the amount shown to the user (null when none is shown)
 * and the check that decides whether it may proceed.
 */
internal data class WalletWithdrawalInvocationR344(
    val owner: String,
    val requests: List<UnifiedWalletWithdrawalRulesR342.Request>,
    val displayedAmount: Double?,
    val allowed: () -> Boolean
)
