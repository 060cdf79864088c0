/*
 * Maps palette keys to display names and ARGB hues, and turns stored preference strings into a
 * Selection. Unknown or null palette values fall back to "original" through palette, so the
 * getValue lookups in hue and appliedName always find a key.
 */
package br.com.calvizo.app

object BrushedThemeRules {
    const val MODE_KEY = "ui_theme"
    const val PALETTE_KEY = "ui_palette"

    val names = linkedMapOf(
        "original" to "Original verde",
        "precision" to "Azul Precisão",
        "sophistication" to "Marrom Sofisticação",
        "technology" to "Azul Calcinha"
    )

    val hues = linkedMapOf(
        "original" to 0xFF00855DL,
        "precision" to 0xFF2457B8L,
        "sophistication" to 0xFF946347L,
        "technology" to 0xFF78B9E8L
    )

    /**
     * For example, "precision" is kept, while null or "neon" becomes "original".
     */
    fun palette(value: String?): String = value?.takeIf(names::containsKey) ?: "original"

    fun hue(value: String?): Long = hues.getValue(palette(value))

    /**
     * The saved palette stays the preference even when appearance is not allowed; only the applied
     * palette drops to "original". Any mode other than "dark", including null, means light.
     */
    fun resolve(savedPalette: String?, savedMode: String?, appearanceAllowed: Boolean): Selection {
        val saved = palette(savedPalette)
        return Selection(
            preferredPalette = saved,
            appliedPalette = if (appearanceAllowed) saved else "original",
            dark = savedMode == "dark"
        )
    }

    fun restore(preferences: Map<String, String?>, appearanceAllowed: Boolean): Selection =
        resolve(preferences[PALETTE_KEY], preferences[MODE_KEY], appearanceAllowed)

    /**
     * The palette is normalized before storing, so an unknown value is saved as "original".
     */
    fun storedValues(value: String?, dark: Boolean): Map<String, String> =
        mapOf(PALETTE_KEY to palette(value), MODE_KEY to if (dark) "dark" else "light")

    data class Selection(
        val preferredPalette: String,
        val appliedPalette: String,
        val dark: Boolean
    ) {
        val appliedName: String get() = names.getValue(appliedPalette)
    }
}
