/*
 * Prepares withdrawal requests for the selected periods on the IO dispatcher while busy is set.
 * The result is handed on only if it succeeded and guard still holds, together with the total
 * fare. For example, fares 10 and null give a null total, not 10. Any failure goes to message.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadWithdrawal(
    prefs: SharedPreferences,
    owner: String,
    en: Boolean,
    selected: List<FinancialPeriodDetail>,
    guard: () -> Boolean,
    withdrawal: (WalletWithdrawalInvocationR344?) -> Unit,
    message: (String?) -> Unit,
    busy: (Boolean) -> Unit
) {
    busy(true)
    val result = withContext(Dispatchers.IO) {
        prepareWithdrawal(prefs, owner, selected, guard)
    }
    busy(false)
    // The total fare is only known when every selected period has a fare.
    if (result.ok && guard()) withdrawal(WalletWithdrawalInvocationR344(owner, result.requests, selected.map { it.fare }.takeIf { values -> values.all { it != null } }?.sumOf { it!! }, guard))
    else message(failureText(en, result.code))
}
