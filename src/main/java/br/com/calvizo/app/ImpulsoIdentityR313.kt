/*
 * Holds color constants and hands out brand plates and ink only when BrushedThemeRules resolves
 * the palette to "original". For any other palette the plate functions return null and primaryInk
 * returns a fixed dark value.
 */
package br.com.calvizo.app

object ImpulsoIdentityR313 {
    const val DEEP_GREEN = 0xFF006C50
    const val GREEN = 0xFF00855D
    const val MINT = 0xFFE9F1DF
    const val WHITE = 0xFFFFFFFF

    const val EMERALD = 0xFF00B879
    const val GOLD = 0xFFFFD84A
    const val ORANGE = 0xFFFF8B30
    const val CORAL = 0xFFFF6053

    private fun original(palette: String?): Boolean =
        BrushedThemeRules.palette(palette) == "original"

    fun primaryPlate(palette: String?): List<Long>? =
        if (original(palette)) listOf(GREEN, DEEP_GREEN) else null

    fun selectedPlate(palette: String?): List<Long>? =
        if (original(palette)) listOf(DEEP_GREEN, GREEN, DEEP_GREEN) else null

    fun primaryInk(palette: String?): Long =
        if (original(palette)) WHITE else 0xFF101820

    /**
     * Ignores the palette: light-on-dark gets MINT, otherwise DEEP_GREEN.
     */
    fun savedMark(lightOnDark: Boolean): Long =
        if (lightOnDark) MINT else DEEP_GREEN
}
