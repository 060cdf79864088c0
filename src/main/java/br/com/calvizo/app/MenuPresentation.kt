/*
 * Sizing constants and helpers for menu rows and their metal surface colours.
 */
package br.com.calvizo.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object MenuPresentation {
    const val horizontalPaddingDp = 10f
    const val iconDp = 20f
    const val iconGapDp = 6f
    const val textSp = 13f
    const val lineSp = 18f

    fun heightDp(fontScale: Float): Float {
        // A non-finite or non-positive scale falls back to 1.
        val scale = fontScale.takeIf { it.isFinite() && it > 0f } ?: 1f
        // 52 is the floor: at scale 1, 18+16 gives 34, so 52 applies; at scale 3, 54+16 gives 70.
        return maxOf(52f, lineSp * scale + 16f)
    }

    fun textBudgetDp(
        cellWidth: Float,
        premium: Boolean,
        completed: Boolean,
        arrow: Boolean
    ): Float {
        val edge = horizontalPaddingDp * 2f
        val gap = iconGapDp
        val crown = if (premium) 18f else 0f
        val check = if (completed) 20f else 0f
        val chevron = if (arrow) iconDp else 0f
        // For example, cell 200 with every flag set gives 200-20-20-6-18-20-20 = 96.
        return cellWidth - edge - iconDp - gap - crown - check - chevron
    }

    fun surface(level: MenuLevel, dark: Boolean, palette: String): AluminiumVisual.Metal {
        val metal = AluminiumVisual.metal(level == MenuLevel.PRIMARY || dark, palette)
        // Only SECONDARY menus in dark mode are lightened, each tone by a smaller step toward
        // white.
        if (level == MenuLevel.PRIMARY || !dark) return metal
        return metal.copy(
            high = lerp(metal.high, Color.White, 0.12f),
            middle = lerp(metal.middle, Color.White, 0.10f),
            low = lerp(metal.low, Color.White, 0.08f)
        )
    }
}
