/*
 * Works like the refund launch, but the prepared target opens the hide-refunded check through the
 * hideRefunded state. It sets busy, prepares the target with unifiedWalletRefundVerifyPrepare on
 * the IO dispatcher, and clears busy afterwards. When that fails, it writes a localized
 * verification-failure message instead.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prepares the refund target on the IO dispatcher and opens the hide-refunded check while the scope is still active. */
internal suspend fun unifiedWalletRefundVerify(
    guard: () -> Boolean,
    owner: String,
    row: UnifiedWalletRowR342,
    en: Boolean,
    busy: MutableState<Boolean>,
    context: Context,
    hideRefunded: MutableState<WalletRefundInvocationR359?>,
    message: MutableState<String>,
) {
    busy.value = true
    val prepared = withContext(Dispatchers.IO) {
        unifiedWalletRefundVerifyPrepare(
            context,
            owner,
            guard,
            row,
        )
    }
    // busy is cleared on both outcomes, because a failed prepare comes back as a Result rather
    // than as an exception.
    busy.value = false
    // The guard is checked again after the IO step; if the scope became inactive meanwhile, the
    // message is shown and no check is opened.
    if (prepared.isSuccess && guard()) {
        hideRefunded.value = WalletRefundInvocationR359(
            owner = owner,
            target = prepared.getOrThrow(),
            label = FinancialPeriodPresentation.provider(row.detail, en),
            allowed = guard,
        )
    } else {
        message.value = if (en) {
            "Unable to verify the full refund. Select the record again."
        } else {
            "Não foi possível conferir o estorno integral. Selecione o registro novamente."
        }
    }
}
