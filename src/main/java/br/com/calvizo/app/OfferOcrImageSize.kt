/*
 * Picks OCR target dimensions. Plain and sharp modes cap the longest side at 960 or 1280 without
 * upscaling, while extraSharp may enlarge up to 1920 and about two million pixels.
 */
package br.com.calvizo.app

import kotlin.math.min
import kotlin.math.sqrt

object OfferOcrImageSize {
    fun dimensions(width: Int, height: Int, sharp: Boolean, extraSharp: Boolean = false): Pair<Int, Int> {
        require(width > 0 && height > 0)
        val largestSide = maxOf(width, height)
        val scale = if (extraSharp)
            min(1920.0 / largestSide, sqrt(2_000_000.0 / (width.toDouble() * height)))
        else min(1.0, (if (sharp) 1280.0 else 960.0) / largestSide)
        return (width * scale).toInt().coerceAtLeast(1) to
            (height * scale).toInt().coerceAtLeast(1)
    }
}
