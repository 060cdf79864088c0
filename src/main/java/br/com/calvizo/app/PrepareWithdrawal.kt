/*
 * Passes the call straight to TripAccountingStore.prepareWalletWithdrawal. loadWithdrawal runs it
 * on the IO dispatcher.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

internal suspend fun prepareWithdrawal(
    prefs: SharedPreferences,
    owner: String,
    selected: List<FinancialPeriodDetail>,
    guard: () -> Boolean
) = TripAccountingStore.prepareWalletWithdrawal(prefs, owner, selected, guard)
