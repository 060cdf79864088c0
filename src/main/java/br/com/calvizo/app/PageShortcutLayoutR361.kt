/*
 * Computes where a floating shortcut icon and its menu sit inside the window. It clamps a
 * requested or initial icon position between the margins and the top and bottom insets. It then
 * picks the menu's side and, while open, pushes the icon inward so the menu fits beside it.
 * Finally it clamps the menu into the window.
 */
package br.com.calvizo.app

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal object PageShortcutLayoutR361 {
    data class Placement(
        val icon: IntOffset,
        val menu: IntOffset,
        val right: Boolean
    )

    fun place(
        window: IntSize,
        iconSize: Int,
        menuSize: IntSize,
        requested: IntOffset?,
        open: Boolean,
        margin: Int,
        gap: Int,
        top: Int,
        bottom: Int,
        initialY: Int
    ): Placement {
        /**
         * The floor keeps the range from inverting on narrow windows, where coerceIn would throw.
         * For example, with width 80, icon 56 and margin 16, the raw value 8 becomes 16, so
         * minimalX and maximumX are both 16.
         */
        val maximumX = (window.width - margin - iconSize)
            .coerceAtLeast(margin.coerceAtMost(window.width - iconSize).coerceAtLeast(0))
        val minimalX = margin.coerceAtMost(maximumX)
        val minimalY = top.coerceAtMost((window.height - iconSize).coerceAtLeast(0))
        val maximumY = (window.height - bottom - iconSize).coerceAtLeast(minimalY)
        var iconX = (requested?.x ?: minimalX).coerceIn(minimalX, maximumX)
        val iconY = (requested?.y ?: initialY).coerceIn(minimalY, maximumY)
        val rightSpace = window.width - margin - iconX - iconSize - gap
        val leftSpace = iconX - gap - margin
        /**
         * Right wins if the menu fits there, or if neither side fits and the icon is in the left
         * half. For example, with width 1000, margin 16, icon 56, gap 8, menu 300 and x 700,
         * rightSpace is 220 and leftSpace is 676, so the menu goes left at 392.
         */
        val preferRight = rightSpace >= menuSize.width || (leftSpace < menuSize.width && iconX < window.width / 2)
        if (open) {
            iconX = if (preferRight) {
                // Slides the icon left just enough for the menu to end one margin before the right
                // edge. It never goes below minimalX.
                iconX.coerceAtMost((window.width - margin - iconSize - gap - menuSize.width).coerceAtLeast(minimalX))
            } else {
                iconX.coerceAtLeast((margin + gap + menuSize.width).coerceAtMost(maximumX))
            }
        }
        val menuMaximumX = (window.width - margin - menuSize.width).coerceAtLeast(0)
        val menuMinimumX = margin.coerceAtMost(menuMaximumX)
        val menuX = (if (preferRight) iconX + iconSize + gap else iconX - gap - menuSize.width).coerceIn(menuMinimumX, menuMaximumX)
        val menuMinimumY = top.coerceAtMost((window.height - menuSize.height).coerceAtLeast(0))
        val menuMaximumY = (window.height - bottom - menuSize.height).coerceAtLeast(menuMinimumY)
        /**
         * Centres the menu vertically on the icon. For example, icon 56 and menu 200 gives iconY
         * minus 72 before clamping.
         */
        val menuY = (iconY + (iconSize - menuSize.height) / 2).coerceIn(menuMinimumY, menuMaximumY)
        return Placement(IntOffset(iconX, iconY), IntOffset(menuX, menuY), preferRight)
    }
}
