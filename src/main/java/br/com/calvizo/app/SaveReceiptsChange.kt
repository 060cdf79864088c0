/*
 * Hands receipt requests to the accounting store for the action's owner. A null prefs throws.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

internal fun saveReceiptsChange(prefs: SharedPreferences?, action: WalletReceiptInvocationR344, requests: List<UnifiedWalletReceiptRulesR344.Request>): TripAccountingRules.Change =
    TripAccountingStore.saveWalletReceipts(prefs!!, action.owner, requests, action.allowed)
