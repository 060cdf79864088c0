/*
 * Resolves a palette name and a model name into display values and Material 3 color schemes.
 * Palette names pass through BrushedThemeRules.palette before any lookup, so tokens and scheme
 * compare only its result, while model names are checked against the ordered models map with
 * "original" as fallback. scheme either returns a fixed pair of light and dark schemes for
 * "original" or builds one from the five Tokens colors of the resolved palette, and adminScheme
 * starts from the "original" scheme and overrides a few roles.
 */
package br.com.calvizo.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

object Appearance {
    val palettes = BrushedThemeRules.names
    /**
     * Holds the same first three entries as models, in the same order; linkedMapOf keeps insertion
     * order, so iterating either map follows the listing.
     */
    val newModels = linkedMapOf(
        "panel_v2" to "Painel",
        "strip_v2" to "Faixa",
        "tower_v2" to "Torre"
    )
    val models = linkedMapOf(
        "panel_v2" to "Painel",
        "strip_v2" to "Faixa",
        "tower_v2" to "Torre",
        "original" to "Original",
        "strip" to "Faixa Essencial",
        "technical" to "Painel Técnico",
        "column" to "Coluna Lateral",
        "trio" to "Trio"
    )

    fun palette(value: String?) = BrushedThemeRules.palette(value)

    /**
     * An unknown or null value falls back to "original", which is itself a key, so the result is
     * always a key of models: model("trio") gives "trio", model("grid") gives "original".
     */
    fun model(value: String?) = value?.takeIf(models::containsKey) ?: "original"

    data class Tokens(
        val accent: Long,
        val base: Long,
        val panel: Long,
        val paper: Long,
        val ink: Long
    )

    /**
     * Any resolved palette other than the three named here, "original" included, gets the last set
     * of tokens.
     */
    fun tokens(value: String?) = when (palette(value)) {
        "technology" -> Tokens(0xFF55D7E8, 0xFF101C2E, 0xFF1C2D45, 0xFFE9F2F7, 0xFF101C2E)
        "sophistication" -> Tokens(0xFFA85C38, 0xFF171717, 0xFF302822, 0xFFF4F0E8, 0xFF171717)
        "precision" -> Tokens(0xFF2457E6, 0xFF151A23, 0xFF232C3C, 0xFFE8EDF3, 0xFF151A23)
        else -> Tokens(0xFF008A64, 0xFF06251F, 0xFF123D33, 0xFFF8FFFC, 0xFF111827)
    }

    fun scheme(value: String?, dark: Boolean): ColorScheme {
        val t = tokens(value)
        // The "original" palette returns one of the fixed schemes below, so none of the
        // token-based code after this block runs for it.
        if (palette(value) == "original") {
            return if (dark) {
                darkColorScheme(
                    primary = Color(0xFF5AE8B8), onPrimary = Color(0xFF00382A),
                    secondary = Color(0xFF24CA99), secondaryContainer = Color(0xFF245846),
                    onSecondaryContainer = Color(0xFFD1FAE5), background = Color(0xFF0B201A),
                    onBackground = Color(0xFFF0F5FF), surface = Color(0xFF17382F),
                    onSurface = Color(0xFFF0F5FF), outlineVariant = Color(0xFF36564B)
                )
            } else {
                lightColorScheme(
                    primary = Color(0xFF008A64), onPrimary = Color.White,
                    secondary = Color(0xFF10B981), secondaryContainer = Color(0xFFD1FAE5),
                    onSecondaryContainer = Color(0xFF00513B), background = Color(0xFFF8FFFC),
                    onBackground = Color(0xFF111827), surface = Color.White,
                    onSurface = Color(0xFF111827), surfaceVariant = Color(0xFFEAFBF3),
                    onSurfaceVariant = Color(0xFF52645D), outlineVariant = Color(0xFFD4EDE3)
                )
            }
        }
        // In dark mode "precision" and "sophistication" swap in a fixed accent instead of their
        // token, and in light mode only "technology" does; for example scheme("precision", true)
        // uses 0xFF9BB9FF as primary and secondary, while background comes from base 0xFF151A23.
        val accent = Color(if (dark) {
            if (palette(value) == "original") 0xFF5AE8B8
            else if (palette(value) == "precision") 0xFF9BB9FF
            else if (palette(value) == "sophistication") 0xFFE9AD89
            else t.accent
        } else {
            if (palette(value) == "technology") 0xFF007482 else t.accent
        })
        // Dark schemes use base as background, panel as surface and paper as text; light schemes
        // use paper as background, white surfaces and ink as text.
        return if (dark) darkColorScheme(
            primary = accent, onPrimary = Color(t.base), secondary = accent,
            secondaryContainer = Color(t.panel), onSecondaryContainer = Color(t.paper),
            background = Color(t.base), onBackground = Color(t.paper),
            surface = Color(t.panel), onSurface = Color(t.paper),
            surfaceVariant = Color(t.panel), onSurfaceVariant = Color(0xFFCFD6DF),
            outlineVariant = Color(0xFF647080)
        ) else lightColorScheme(
            primary = accent, onPrimary = Color.White, secondary = accent,
            secondaryContainer = Color(t.paper), onSecondaryContainer = Color(t.ink),
            background = Color(t.paper), onBackground = Color(t.ink),
            surface = Color.White, onSurface = Color(t.ink),
            surfaceVariant = Color(t.paper), onSurfaceVariant = Color(0xFF52606B),
            outlineVariant = Color(0xFFB4BFC8)
        )
    }

    fun adminScheme(dark: Boolean): ColorScheme {
        // Roles not overridden below, such as secondary, keep the values of the "original" scheme
        // for the same mode.
        val base = scheme("original", dark)
        val paper = Color(if (dark) 0xFF0B201A else 0xFFF5F9F7)
        val white = Color(if (dark) 0xFF17382F else 0xFFFFFFFF)
        val primary = Color(if (dark) 0xFF5AE8B8 else 0xFF008A64)
        val primarySoft = Color(if (dark) 0xFF173E32 else 0xFFEAFBF3)
        val divider = Color(if (dark) 0xFF36564B else 0xFFD8E7DF)

        return base.copy(
            primary = primary,
            primaryContainer = primarySoft,
            background = paper,
            surface = white,
            onSurface = Color(if (dark) 0xFFF0F5FF else 0xFF111827),
            onSurfaceVariant = Color(if (dark) 0xFFBACDC5 else 0xFF52645D),
            outlineVariant = divider
        )
    }
}
