/*
 * Saves a pending receipt edit on the IO dispatcher with busy set during the save, then closes the
 * editor and shows the message for the result code.
 */
package br.com.calvizo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmReceiptEdit(
    en: Boolean,
    onChanged: () -> Unit,
    busy: MutableState<Boolean>,
    context: Context,
    action: WalletEditInvocationR361,
    input: WalletReceiptEditInputR361,
    editing: MutableState<WalletEditInvocationR361?>,
    message: MutableState<String>,
) {
    busy.value = true
    val result = withContext(Dispatchers.IO) { saveReceiptEditResult(context, action, input) }
    busy.value = false
    // The editor closes whatever the result code is, and onChanged runs even after a failed save.
    editing.value = null
    message.value = WalletEditRulesR361.message(result.code, en); onChanged()
}
