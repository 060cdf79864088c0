/*
 * Converts points between screen and window-local coordinates and clips the safe area to the real
 * window. `windowOffset` measures how far the icon actually landed from its requested layout
 * point, and `layout` subtracts that drift from a wanted screen point to find the position to
 * request.
 */
package br.com.calvizo.app

object FloatingHubGeometryR325 {
    fun viewport(
        safe: FloatingBrandShortcutRules.Box,
        actualWindow: FloatingBrandShortcutRules.Box,
    ): FloatingBrandShortcutRules.Box? {
        val viewport = FloatingBrandShortcutRules.Box(
            safe.left.coerceAtLeast(actualWindow.left),
            safe.top.coerceAtLeast(actualWindow.top),
            safe.right.coerceAtMost(actualWindow.right),
            safe.bottom.coerceAtMost(actualWindow.bottom),
        )
        // Returns null when the two boxes do not overlap, for example when the safe left edge is
        // 500 and the window's right edge is 400.
        return viewport.takeIf { it.width > 0 && it.height > 0 }
    }

    fun local(
        screen: FloatingBrandShortcutRules.Point,
        actualWindow: FloatingBrandShortcutRules.Box,
    ): FloatingBrandShortcutRules.Point = FloatingBrandShortcutRules.Point(
        screen.x - actualWindow.left,
        screen.y - actualWindow.top,
    )

    fun screen(
        local: FloatingBrandShortcutRules.Point,
        actualWindow: FloatingBrandShortcutRules.Box,
    ): FloatingBrandShortcutRules.Point = FloatingBrandShortcutRules.Point(
        actualWindow.left + local.x,
        actualWindow.top + local.y,
    )

    fun windowOffset(
        actualIcon: FloatingBrandShortcutRules.Point,
        layout: FloatingBrandShortcutRules.Point,
    ): FloatingBrandShortcutRules.Point = FloatingBrandShortcutRules.Point(
        actualIcon.x - layout.x,
        actualIcon.y - layout.y,
    )

    /**
     * Example: an icon requested at (100, 40) that lands at (110, 60) has an offset of (10, 20).
     * To land at screen point (300, 300), request (290, 280).
     */
    fun layout(
        screen: FloatingBrandShortcutRules.Point,
        windowOffset: FloatingBrandShortcutRules.Point,
    ): FloatingBrandShortcutRules.Point = FloatingBrandShortcutRules.Point(
        screen.x - windowOffset.x,
        screen.y - windowOffset.y,
    )

    fun measuredHeight(contentHeight: Int, viewportHeight: Int): Int {
        require(contentHeight >= 0 && viewportHeight > 0)
        // Example with `viewportHeight` 600: a content height of 0 becomes 1, and 900 becomes 600.
        return contentHeight.coerceIn(1, viewportHeight)
    }
}
