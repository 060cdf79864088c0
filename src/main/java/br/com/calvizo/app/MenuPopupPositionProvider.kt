/*
 * Positions the shortcut menu popup. In a floating window it uses the menu offset from
 * placeShortcut. Otherwise it places the menu beside the inline icon bounds, preferring the right
 * side, and then clamps it inside the window margins.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class MenuPopupPositionProvider(
    private val floatingWindow: Boolean,
    private val margin: Int,
    private val gap: Int,
    private val bottom: Int,
    private val iconPx: Int,
    private val top: Int,
    private val viewport: MutableState<IntSize>,
    private val initialY: Int,
    private val wantedWidthPx: Int,
    private val wantedHeightPx: Int,
    private val requested: MutableState<IntOffset?>,
    private val open: MutableState<Boolean>,
    private val inlineBounds: MutableState<IntRect>
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        if (viewport.value != windowSize) viewport.value = windowSize
        if (floatingWindow) {
            return placeShortcut(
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
            ).menu
        }
        val anchor = inlineBounds.value
        // Free horizontal space on each side of the icon, after the gap and the window margin.
        val availableRight = windowSize.width - margin - anchor.right - gap
        val availableLeft = anchor.left - gap - margin
        // Upper clamp bounds. coerceAtLeast(0) keeps them non-negative when the popup is larger
        // than the window.
        val maxX = (windowSize.width - margin - popupContentSize.width).coerceAtLeast(0)
        val maxY = (windowSize.height - bottom - popupContentSize.height).coerceAtLeast(0)
        val x = if (availableRight >= popupContentSize.width) {
            anchor.right + gap
        } else {
            anchor.left - gap - popupContentSize.width
        }
        // Centers the menu on an icon of height iconPx. For example, top 100, iconPx 48 and height
        // 80 give 100 + (-32)/2 = 84.
        val centeredY = anchor.top + (iconPx - popupContentSize.height) / 2
        // Without room on either side, the menu goes above the icon
        val y = if (maxOf(availableRight, availableLeft) >= popupContentSize.width) {
            centeredY
        } else {
            anchor.top - gap - popupContentSize.height
        }
        // Lower bounds are capped at the maximums so coerceIn never gets an empty range, which
        // would throw. A popup too big for the margins is pinned to the maximum.
        return IntOffset(
            x.coerceIn(margin.coerceAtMost(maxX), maxX),
            y.coerceIn(top.coerceAtMost(maxY), maxY)
        )
    }
}
