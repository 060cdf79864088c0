/*
 * Records or withdraws receipts for the rows of a capture catalogue action and reports the outcome
 * through Compose state. One request per row goes to TripAccountingStore on the IO dispatcher, and
 * its result then sets the uncertain flag, revision, action and message. The finally block clears
 * busy even when building the requests or the store call throws.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveCaptureSelection(
    current: CaptureCatalogueAction,
    busy: MutableState<Boolean>,
    amounts: MutableState<Map<String, String>>,
    prefs: SharedPreferences?,
    uncertain: MutableState<Boolean>,
    revision: MutableLongState,
    action: MutableState<CaptureCatalogueAction?>,
    message: MutableState<String?>
) {
    busy.value = true
    try {
    // Os pedidos são montados antes de trocar para o dispatcher de IO.
    val requests = current.rows.map {
        CaptureReceiptAccountingRules.Request(
            it.decisionId!!,
            current.hashes.getValue(it.decisionId),
            if (current.kind == "count") FinanceMoneyR325.parse(
                amounts.value[OfferCaptureCatalogueRules.key(
                    it
                )].orEmpty()
            ).cents!! else 0L,
            it.capturedAt,
            it.captureId!!
        )
    }
    val result = withContext(Dispatchers.IO) {
        TripAccountingStore.captureReceipts(
            prefs!!,
            current.owner,
            requests,
            current.kind == "uncount",
            allowed = current.allowed
        )
    }
    uncertain.value = !result.ok
    // Revision grows after every completed store call, whether or not it succeeded.
    revision.longValue++
    busy.value = false
    action.value = null
    // Only stale_offer and card_already_linked get specific texts; every other failure code gets
    // the generic message.
    message.value = if (result.ok) {
        if (current.kind == "count") "Recebimento salvo nos resultados."
        else "Recebimento retirado. Imagem preservada."
    } else when (result.code) {
        "stale_offer" -> "A corrida mudou. Reabra a seleção e confira novamente."
        "card_already_linked" -> "Esta imagem já foi vinculada a uma corrida. Para outra corrida real, use o Histórico."
        else -> "Não foi possível confirmar o lançamento. Nenhum check foi autorizado."
    }
    } finally {
        busy.value = false
    }
}
