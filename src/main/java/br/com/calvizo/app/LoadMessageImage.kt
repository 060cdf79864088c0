/*
 * Fetches a message background and decodes it into a Compose bitmap only when its MIME type is an
 * image; any other type yields null.
 */
package br.com.calvizo.app

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadMessageImage(api: MessageMediaRepository, background: String, campaign: String?, owner: String): ImageBitmap? {
    val media = api.fetch(background, campaign, owner)
    return if (media.first.startsWith("image/")) AvatarImage.preview(media.second)?.asImageBitmap() else null
}
