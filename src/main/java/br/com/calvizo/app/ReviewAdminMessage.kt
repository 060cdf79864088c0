/*
 * Runs the preview on the IO dispatcher. On success it stores the preview JSON, the recipients
 * list and a fresh UUID in dispatchRequest, then clears message; dispatchAdminMessage later sends
 * with that id. Failures set message instead, and busy is cleared in every case.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun reviewAdminMessage(
    memory: AdminMessagesMemory,
    recipients: List<String>,
    api: CampaignRepository,
    requestSnapshot: String,
    modeSnapshot: String,
    selectedIds: List<String>,
    titleSnapshot: String,
    bodySnapshot: String,
    kindSnapshot: String,
    versionSnapshot: String,
    reasonSnapshot: String,
    themeSnapshot: String?,
    backgroundSnapshot: MessageAsset?,
    attachmentSnapshot: List<MessageAsset>,
    auth: AuthRepository,
    previewState: MutableState<JSONObject?>,
    dispatchRequest: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        try {
            val previewResponse = withContext(Dispatchers.IO) {
                previewAdminMessage(
                    api,
                    requestSnapshot,
                    modeSnapshot,
                    selectedIds,
                    titleSnapshot,
                    bodySnapshot,
                    kindSnapshot,
                    versionSnapshot,
                    reasonSnapshot,
                    themeSnapshot,
                    backgroundSnapshot,
                    attachmentSnapshot,
                    auth
                )
            }
            previewState.value = previewResponse
            // Recipients are stored only after the preview succeeds, so a failed preview leaves
            // the earlier list in place.
            memory.previewRecipients.value = recipients
            // Each successful preview gets a new random id, which sendAdminMessage passes to
            // dispatch, so every review yields a distinct request id.
            dispatchRequest.value = UUID.randomUUID().toString()
            message.value = ""
        } catch (t: Exception) {
            val type = t as? AuthFailure
            // The text is chosen in order: AuthFailure's safeMessage, then an
            // IllegalArgumentException's own message, then the fixed text. An
            // IllegalArgumentException with a null message also falls through to the fixed text.
            val str: String =
                type?.safeMessage ?: (t as? IllegalArgumentException)?.message
                ?: "Comunicados ainda não disponíveis."
            message.value = str
        }
    } finally {
        // The outer finally also covers a Throwable that is not an Exception and so escapes the
        // inner catch.
        busy.value = false
    }
}
