/*
 * Reads a picked content URI into bytes and uploads them, returning the repository's asset. Images
 * go through AvatarImage.fromUri and upload as image/jpeg. Other types are read up to
 * MessageMediaRules' per-type limit, and a zero limit or an unopenable stream throws AuthFailure.
 */
package br.com.calvizo.app

import android.content.Context
import android.net.Uri
import kotlin.jvm.internal.Ref

internal suspend fun loadAsset(
    selection: PendingMessageMedia,
    context: Context,
    phase: Ref.ObjectRef<String>,
    api: MessageMediaRepository
): MessageAsset {
    val uri = Uri.parse(selection.uri)
    val type = context.contentResolver.getType(uri).orEmpty()
    val bytes = if (type.startsWith("image/")) {
        AvatarImage.fromUri(context.contentResolver, uri)
    } else {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val limit = MessageMediaRules.limit(type)
            if (limit == 0) throw AuthFailure("Escolha uma foto, PDF, DOC, DOCX, MP4 ou WEBM.")
            MessageMediaRules.read(stream, limit)
        } ?: throw AuthFailure("Não foi possível abrir o arquivo.")
    }
    // Set only once the bytes are read, so a failure before this point leaves phase at its prior
    // value.
    phase.element = "upload"
    return api.upload(bytes, if (type.startsWith("image/")) "image/jpeg" else type, selection.purpose, selection.request)
}
