/*
 * Turns a picked image into a small JPEG for upload, and decodes stored JPEG bytes back into a
 * bitmap for display.
 */
package br.com.calvizo.app

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** Profile and message photos: re-encoded as a JPEG of at most 512 px a side and 1 MiB, and decoded for display. */
object AvatarImage {
    private const val SIDE = 512
    private const val LIMIT = 1024 * 1024

    fun fromUri(resolver: ContentResolver, uri: Uri): ByteArray {
        // The source is read with a cap of 20 × LIMIT, and a null stream fails with the open-image
        // message.
        val bytes = resolver.openInputStream(uri)?.use { MessageMediaRules.read(it, 20 * LIMIT) }
            ?: throw AuthFailure("Não foi possível abrir a imagem.")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // The decode size is halved while the next halving still reaches SIDE. For 3000 px this
        // gives sample 4, decoding about 750 px, which the scaling below brings to 512.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SIDE) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw AuthFailure("Escolha uma imagem válida.")
        val scale = minOf(1f, SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
        } else {
            decoded
        }
        // Each lower quality is tried until the output fits LIMIT; if quality 40 still doesn't
        // fit, the photo is rejected.
        for (quality in intArrayOf(85, 70, 55, 40)) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= LIMIT) return out.toByteArray()
        }
        throw AuthFailure("A foto excede o tamanho permitido.")
    }

    fun preview(jpeg: ByteArray): Bitmap? = runCatching { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) }.getOrNull()
}
