/*
 * Prepares a receipt edit on the IO dispatcher. If it succeeds with a target and the guard still
 * holds, it opens the editor; otherwise it shows the preparation's message.
 */
package br.com.calvizo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startReceiptEdit(
    guard: () -> Boolean,
    owner: String,
    row: UnifiedWalletRowR342,
    en: Boolean,
    busy: MutableState<Boolean>,
    context: Context,
    editing: MutableState<WalletEditInvocationR361?>,
    message: MutableState<String>,
) {
    busy.value = true
    val preparation = withContext(Dispatchers.IO) { prepareReceiptEdit(context, owner, guard, row) }
    busy.value = false
    val target = preparation.target
    // If the guard fails here, the else branch shows the message for preparation.code, even when
    // ok was true.
    if (preparation.ok && target != null && guard()) {
        editing.value = WalletEditInvocationR361(owner, target, row, guard)
    } else {
        message.value = WalletEditRulesR361.message(preparation.code, en)
    }
}
