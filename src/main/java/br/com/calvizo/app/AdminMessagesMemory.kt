/*
 * Holds the Compose-observable state for writing, previewing and dispatching an admin message,
 * plus a private counter that shields media uploads from stale results. A media upload runs
 * selectMedia, then beginMedia to get an attempt number, then acceptMedia and finishMedia with
 * that number. Each later selectMedia, cancelMedia or beginMedia bumps the counter, so older
 * attempts fail mediaCurrent. Removing an attachment or the background, accepting media and
 * finishing a dispatch all call closePreview, which drops the preview and issues a fresh
 * previewRequest id.
 */
package br.com.calvizo.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import org.json.JSONObject

class AdminMessagesMemory {
    // Bumped on every media selection change so stale uploads can be ignored.
    private var mediaAttempt = 0
    val mode = mutableStateOf("one")
    val query = mutableStateOf("")
    val appliedQuery = mutableStateOf("")
    val offset = mutableIntStateOf(0)
    val users = mutableStateOf<JSONObject?>(null)
    val selected = mutableStateMapOf<String, String>()
    val title = mutableStateOf("")
    val body = mutableStateOf("")
    val kind = mutableStateOf("message")
    val version = mutableStateOf("")
    val reason = mutableStateOf("")
    val theme = mutableStateOf<String?>(null)
    val background = mutableStateOf<MessageAsset?>(null)
    val attachments = mutableStateListOf<MessageAsset>()
    val pickerPurpose = mutableStateOf("attachment")
    val pendingMedia = mutableStateOf<PendingMessageMedia?>(null)
    val mediaFailed = mutableStateOf(false)
    val mediaRetry = mutableIntStateOf(0)
    val busy = mutableStateOf(false)
    val message = mutableStateOf("")
    val preview = mutableStateOf<JSONObject?>(null)
    val previewRecipients = mutableStateOf<List<String>>(emptyList())
    val previewFingerprint = mutableStateOf("")
    val dispatchRequest = mutableStateOf("")
    /**
     * Starts as a random UUID and is replaced on every closePreview, so each preview session
     * carries its own id.
     */
    val previewRequest = mutableStateOf(UUID.randomUUID().toString())

    /**
     * When apply is true, the typed query is used; otherwise the last applied query is reused.
     */
    fun searchSnapshot(apply: Boolean) = if (apply) query.value else appliedQuery.value

    /**
     * Commits a result together with the query that produced it and the next offset, so
     * appliedQuery always matches the users shown.
     */
    fun acceptSearch(querySnapshot: String, next: Int, result: JSONObject) {
        users.value = result
        appliedQuery.value = querySnapshot
        offset.intValue = next
    }

    fun closePreview() {
        preview.value = null
        previewRequest.value = UUID.randomUUID().toString()
    }

    fun finishDispatch() {
        background.value = null
        attachments.clear()
        closePreview()
    }

    fun removeAttachment(asset: MessageAsset) {
        attachments.remove(asset)
        closePreview()
        message.value = "Anexo removido do comunicado."
    }

    fun removeBackground() {
        background.value = null
        closePreview()
        message.value = "Imagem de fundo removida do comunicado."
    }

    fun selectMedia(uri: String) {
        mediaAttempt += 1
        pendingMedia.value = PendingMessageMedia(uri, pickerPurpose.value)
        mediaFailed.value = false
        busy.value = false
        message.value = ""
    }

    fun cancelMedia() {
        mediaAttempt += 1
        pendingMedia.value = null
        mediaFailed.value = false
        busy.value = false
        message.value = "Seleção de arquivo removida."
    }

    /**
     * Throws IllegalArgumentException unless selection is still the pending one. The returned
     * attempt, such as 4 after three earlier bumps, must be handed back to acceptMedia and
     * finishMedia.
     */
    fun beginMedia(selection: PendingMessageMedia): Int {
        require(pendingMedia.value == selection)
        mediaAttempt += 1
        busy.value = true
        mediaFailed.value = false
        return mediaAttempt
    }

    fun mediaCurrent(selection: PendingMessageMedia, attempt: Int) =
        pendingMedia.value == selection && mediaAttempt == attempt

    /**
     * Only the latest attempt may clear busy, so a stale upload finishing late leaves a newer
     * upload's busy flag set.
     */
    fun finishMedia(attempt: Int) {
        if (mediaAttempt == attempt) busy.value = false
    }

    /**
     * Returns false with no changes when the result is stale. The asset id must equal
     * selection.request, and a non-background purpose needs fewer than three attachments;
     * otherwise require throws.
     */
    fun acceptMedia(selection: PendingMessageMedia, attempt: Int, asset: MessageAsset): Boolean {
        if (!mediaCurrent(selection, attempt)) return false
        require(asset.id == selection.request)
        if (selection.purpose == "background") {
            background.value = asset
        } else {
            require(attachments.size < 3)
            attachments.add(asset)
        }
        // Clearing pendingMedia makes any other attempt for this selection stale.
        pendingMedia.value = null
        mediaFailed.value = false
        closePreview()
        message.value = "Arquivo preparado. Revise o comunicado antes de enviar."
        return true
    }
}
