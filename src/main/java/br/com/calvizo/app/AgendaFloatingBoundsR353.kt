/*
 * Computes where a floating icon and its menu sit inside a window, clamping each to stay a margin
 * away from the edges.
 */
package br.com.calvizo.app

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize

object AgendaFloatingBoundsR353 {
    fun icon(anchor: IntRect, window: IntSize, size: IntSize, requested: IntOffset?, margin: Int): IntOffset {
        val minX = margin.coerceAtMost((window.width - size.width).coerceAtLeast(0))
        val minY = margin.coerceAtMost((window.height - size.height).coerceAtLeast(0))
        // Upper bounds never drop below the lower ones, so coerceIn cannot throw; with window
        // width 44, icon width 40 and margin 8, minX is 4 and maxX is 4.
        val maxX = (window.width - size.width - margin).coerceAtLeast(minX)
        val maxY = (window.height - size.height - margin).coerceAtLeast(minY)
        return IntOffset(
            (requested?.x ?: (anchor.right - size.width)).coerceIn(minX, maxX),
            (requested?.y ?: (anchor.bottom - size.height)).coerceIn(minY, maxY)
        )
    }

    fun menu(icon: IntRect, window: IntSize, size: IntSize, margin: Int, gap: Int): IntOffset {
        val above = icon.top - gap - size.height
        // The menu goes above the icon when its top would stay at or below the margin, otherwise
        // below it.
        val y = if (above >= margin) above else icon.bottom + gap
        val maxX = (window.width - size.width - margin).coerceAtLeast(0)
        val maxY = (window.height - size.height - margin).coerceAtLeast(0)
        return IntOffset(
            (icon.right - size.width).coerceIn(margin.coerceAtMost(maxX), maxX),
            y.coerceIn(margin.coerceAtMost(maxY), maxY)
        )
    }
}
