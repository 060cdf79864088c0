/*
 * Sets busy, gets the refund target from unifiedWalletRefundPrepare on the IO dispatcher, then
 * clears busy. It then either stores a WalletRefundInvocationR359 in refund or writes a localized
 * retry message. The en flag picks English or Portuguese text for both the provider label and the
 * message.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prepares the refund target on the IO dispatcher and opens the refund while the scope is still active. */
internal suspend fun unifiedWalletRefundLaunch(
    guard: () -> Boolean,
    owner: String,
    row: UnifiedWalletRowR342,
    en: Boolean,
    busy: MutableState<Boolean>,
    context: Context,
    refund: MutableState<WalletRefundInvocationR359?>,
    message: MutableState<String>,
) {
    busy.value = true
    val prepared = withContext(Dispatchers.IO) {
        unifiedWalletRefundPrepare(
            context = context,
            owner = owner,
            guard = guard,
            row = row,
        )
    }
    // Prepare failures come back as a failure Result rather than a throw, so busy is cleared on
    // that path as well.
    busy.value = false
    // The guard is checked again because the scope may have become inactive during the IO work; a
    // failed prepare and an inactive scope both lead to the message.
    if (prepared.isSuccess && guard()) {
        refund.value = WalletRefundInvocationR359(
            owner = owner,
            target = prepared.getOrThrow(),
            label = FinancialPeriodPresentation.provider(row.detail, en),
            allowed = guard,
        )
    } else {
        message.value = if (en) {
            "The receipt changed or no amount is available. Select it again."
        } else {
            "O recebimento mudou ou não há valor disponível. Selecione-o novamente."
        }
    }
}
