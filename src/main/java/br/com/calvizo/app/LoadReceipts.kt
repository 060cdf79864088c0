/*
 * Prepares wallet receipts on the IO dispatcher while busy is set. receipts gets the targets only
 * if preparation succeeded and guard still holds. Otherwise message gets the failure text for the
 * result code.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadReceipts(prefs: SharedPreferences, en: Boolean, guard: () -> Boolean, owner: String, selected: List<UnifiedWalletRowR342>, receipts: (WalletReceiptInvocationR344?) -> Unit, message: (String?) -> Unit, busy: (Boolean) -> Unit) {
    busy(true)
    val result = withContext(Dispatchers.IO) {
        TripAccountingStore.prepareWalletReceipts(prefs, owner, selected, guard)
    }
    busy(false)
    if (result.ok && guard()) receipts(WalletReceiptInvocationR344(owner, result.targets, guard))
    else message(failureText(en, result.code))
}
