/*
 * Encodes a BR Code string as a QR matrix, then copies its pixels into a square sizePx ARGB
 * bitmap.
 */
package br.com.calvizo.app

import android.graphics.Bitmap

object ZxingManualPixQrEncoder : ManualPixQrEncoder {
    override fun encode(brCode: String, sizePx: Int): Bitmap? {
        // Any exception from encoding or bitmap creation returns null instead.
        return runCatching {
            val matrix = ManualPixQrMatrix.encode(brCode)
            Bitmap.createBitmap(
                matrix.argbPixels(sizePx),
                sizePx,
                sizePx,
                Bitmap.Config.ARGB_8888
            )
        }.getOrNull()
    }
}
