/*
 * Positions the floating shortcut icon popup by handing fixed pixel metrics and shared Compose
 * state to placeShortcut, ignoring the anchor bounds and measured content size. Each layout pass
 * also publishes the window size into the viewport state and records the chosen offset in the
 * caller's array.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class IconPopupPositionProvider(
    private val viewport: MutableState<IntSize>,
    private val iconPx: Int,
    private val margin: Int,
    private val gap: Int,
    private val top: Int,
    private val bottom: Int,
    private val initialY: Int,
    private val wantedWidthPx: Int,
    private val wantedHeightPx: Int,
    private val requested: MutableState<IntOffset?>,
    private val open: MutableState<Boolean>,
    private val last: Array<IntOffset>
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // Writing only on change keeps readers of viewport from being invalidated by an equal size
        // on every pass.
        if (viewport.value != windowSize) viewport.value = windowSize
        val next = placeShortcut(
            iconPx,
            margin,
            gap,
            top,
            bottom,
            initialY,
            wantedWidthPx,
            wantedHeightPx,
            requested,
            open,
            windowSize
        ).icon
        // Remember the icon position last handed out
        last[0] = next
        return next
    }
}
