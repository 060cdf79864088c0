/*
 * Downloads a received attachment and passes its type-and-bytes pair to onSave under a numbered
 * file name. Any failure is written to message as a localized text.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState

internal suspend fun saveReceivedMedia(
    owner: String,
    onSave: (Pair<String, ByteArray>, String) -> Unit,
    i: Int,
    en: Boolean,
    api: MessageMediaRepository,
    id: String,
    campaign: String?,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val media = fetchReceivedMedia(api, id, campaign, owner)
        // Drop the download if the signed-in user changed while it was loading.
        if (EffectiveAccessRuntime.current().userId != owner) throw AuthFailure("A sessão mudou. Reabra os avisos.")
        val extension = MessageMediaRules.extension(media.first)
        // The index is zero-based, so i = 0 names the file DriveMax-anexo-1, with the extension
        // taken from the MIME type.
        onSave(media, "DriveMax-anexo-${i + 1}.$extension")
    } catch (e: AuthFailure) {
        message.value = e.message ?: if (en) "Unable to download attachment." else "Não foi possível baixar o anexo."
    } catch (_: Exception) {
        message.value = if (en) "Unable to download attachment." else "Não foi possível baixar o anexo."
    } finally {
        // Runs on success and on failure, so the busy flag is cleared on both paths.
        busy.value = false
    }
}
