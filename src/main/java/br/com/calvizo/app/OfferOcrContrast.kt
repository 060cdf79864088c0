/*
 * Decides from a 7×7 grid of pixel samples whether an image is mostly dark; if so it returns a
 * colour-inverted copy, otherwise prepare returns the same bitmap. shouldInvert judges the samples
 * that prepare gathers.
 */
package br.com.calvizo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

object OfferOcrContrast {
    fun shouldInvert(samples: IntArray): Boolean {
        if (samples.isEmpty()) return false
        val darkPixels = samples.count { color ->
            val red = color ushr 16 and 0xff
            val green = color ushr 8 and 0xff
            val blue = color and 0xff
            (red * 54 + green * 183 + blue * 19) / 256 < 128
        }
        // Needs strictly more than half: of 49 samples, 25 dark ones trigger inversion and 24 do
        // not.
        return darkPixels > samples.size / 2
    }

    fun prepare(image: Bitmap): Bitmap {
        val samples = IntArray(49) { index ->
            val x = (((index % 7) + 0.5) * image.width / 7).toInt()
                .coerceIn(0, image.width - 1)
            val y = (((index / 7) + 0.5) * image.height / 7).toInt()
                .coerceIn(0, image.height - 1)
            image.getPixel(x, y)
        }
        if (!shouldInvert(samples)) {
            return image
        }
        // Maps each colour channel c to 255 − c and leaves alpha unchanged.
        val inverted = ColorMatrix(
            floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
        val inversion = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(inversion)
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(inverted) }
        canvas.drawBitmap(image, 0f, 0f, paint)
        return inversion
    }
}
