/*
 * Sends the reviewed snapshot on the IO dispatcher, then reports the recipient count taken from
 * the response's count field. On failure it shows an error text in message instead, and busy is
 * cleared in every case.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun dispatchAdminMessage(
    memory: AdminMessagesMemory,
    api: CampaignRepository,
    snapshot: JSONObject,
    auth: AuthRepository,
    dispatchRequest: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val dispatchResponse = withContext(Dispatchers.IO) {
            sendAdminMessage(
                api,
                snapshot,
                auth,
                dispatchRequest
            )
        }
        message.value =
            "Comunicado disponibilizado para ${dispatchResponse.getInt("count")} usuário(s)."
        // This runs only after count was read; a response without count throws a JSONException,
        // which goes to the catch and skips it.
        memory.finishDispatch()
    } catch (t: Exception) {
        // Only an AuthFailure supplies its safeMessage; every other exception shows the generic
        // retry text.
        val type = t as? AuthFailure
        message.value =
            type?.safeMessage ?: "Não foi possível confirmar o envio. Tente novamente."
    } finally {
        busy.value = false
    }
}
