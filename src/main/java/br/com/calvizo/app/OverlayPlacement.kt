package br.com.calvizo.app

/**
 * Example: x 900 with width 300 in 0..1080 becomes 780; width 1200 pins to 0.
 */
object OverlayPlacement {
    /** Keeps a live overlay inside the display; if it is larger than the screen, its left/top edge
     * remains visible. */
    fun clamp(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ): Pair<Int, Int> = x.coerceIn(left, (right - width).coerceAtLeast(left)) to
        y.coerceIn(top, (bottom - height).coerceAtLeast(top))
}
