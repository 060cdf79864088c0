/*
 * Gathers what is needed to edit one wallet receipt: owner, identity, the receipt and its period
 * detail, plus internal data on the shown row, the expected accounting state, two indices,
 * fingerprints and aliases.
 */
package br.com.calvizo.app

data class WalletReceiptEditTargetR361(
    val owner: String,
    val identity: String,
    val receipt: TripResult,
    val detail: FinancialPeriodDetail,
    internal val shown: UnifiedWalletRowR342,
    internal val expected: TripAccountingRules.State,
    internal val rawIndex: Int,
    internal val decodedIndex: Int,
    internal val rawFingerprint: String,
    internal val aliases: Set<String>,
    internal val journalFingerprint: String? = null
)
