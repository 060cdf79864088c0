/*
 * Looks up the private receipt's trip on the IO dispatcher, then navigates to its route only while
 * the guard still passes. Otherwise it leaves the user in Wallet with a notice in English or
 * Portuguese.
 */
package br.com.calvizo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openReceiptRoute(
    navigate: ((String) -> Unit)?,
    guard: () -> Boolean,
    busy: MutableState<Boolean>,
    row: UnifiedWalletRowR342,
    context: Context,
    owner: String,
    en: Boolean,
    message: MutableState<String>,
) {
    busy.value = true
    val target = withContext(Dispatchers.IO) { unifiedWalletPrivateReceiptLookup(guard, row, context, owner) }
    busy.value = false
    // Navigation only happens while the quote is still current and not deleted.
    val moved = if (target != null && navigate != null && guard()) {
        // An exception from the store or from check, or a withCurrent result other than true,
        // counts as not moved.
        runCatching {
            PrivateTripQuoteStore(context, owner, guard).withCurrent(owner, target.quote) {
                check(guard() && !target.quote.deleted)
                navigate(target.route)
                true
            } == true
        }.getOrDefault(false)
    } else false
    // A null lookup, a missing navigate callback or a failed guard also lands here.
    if (!moved) message.value =
        if (en) "This receipt's active trip was not found or changed. You remain in Wallet; review Your Trip."
        else "A viagem ativa deste recebimento não foi localizada ou mudou. Você permanece na Carteira; confira Sua Viagem."
}
