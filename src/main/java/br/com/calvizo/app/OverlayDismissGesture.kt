/*
 * Treats a drag as a dismiss swipe when it lasts 1–450 ms and covers at least 96 horizontal units
 * after dividing by density. Horizontal travel must be at least three times the vertical travel,
 * at 500 units per second or more.
 */
package br.com.calvizo.app

object OverlayDismissGesture {
    fun dismiss(dx: Float, dy: Float, durationMs: Long, density: Float, cancelled: Boolean = false): Boolean {
        if (cancelled || !dx.isFinite() || !dy.isFinite() || !density.isFinite() || density <= 0f || durationMs !in 1L..450L) return false
        val distance = kotlin.math.abs(dx) / density
        return distance >= 96f &&
            kotlin.math.abs(dx) >= kotlin.math.abs(dy) * 3f &&
            distance * 1000f / durationMs >= 500f
    }
}
