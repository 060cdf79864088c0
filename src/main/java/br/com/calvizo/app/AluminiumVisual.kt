package br.com.calvizo.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

object AluminiumVisual {
    data class Metal(
        val high: Color,
        val middle: Color,
        val low: Color,
        val edge: Color,
        val line: Color,
        val ink: Color,
        val muted: Color,
    )

    /**
     * Converts the value BrushedThemeRules.hue gives for the palette name into the hue that every
     * metal tone is blended toward.
     */
    private fun tint(palette: String): Color = Color(BrushedThemeRules.hue(palette))

    /**
     * Each tone blends a fixed grey toward the hue, and the fraction is the hue's share: 0.06
     * keeps the light "high" almost white. Ink and muted ignore the palette.
     */
    fun metal(dark: Boolean, palette: String = "original"): Metal {
        val hue = tint(palette)
        return if (dark) {
            Metal(
                high = lerp(Color(0xFF40505B), hue, 0.18f),
                middle = lerp(Color(0xFF303E49), hue, 0.24f),
                low = lerp(Color(0xFF202C36), hue, 0.18f),
                edge = lerp(Color(0xFF101A22), hue, 0.12f),
                line = lerp(Color(0xFF728590), hue, 0.20f),
                ink = Color(0xFFF7FBFF),
                muted = Color(0xFFE0E7ED),
            )
        } else {
            Metal(
                high = lerp(Color(0xFFFFFFFF), hue, 0.06f),
                middle = lerp(Color(0xFFE3E8EB), hue, 0.18f),
                low = lerp(Color(0xFFD3DCE2), hue, 0.25f),
                edge = lerp(Color(0xFF677985), hue, 0.25f),
                line = lerp(Color(0xFF7A8B96), hue, 0.25f),
                ink = Color(0xFF14232E),
                muted = Color(0xFF2B3B45),
            )
        }
    }

    fun primaryStops(palette: String = "original"): List<Color> {
        // A plate from ImpulsoIdentityR313 wins when non-null. Otherwise the five stops go from
        // 18% to 56% hue and end at 38%.
        ImpulsoIdentityR313.primaryPlate(palette)?.let { return it.map { value -> Color(value) } }
        return listOf(0.18f, 0.44f, 0.50f, 0.56f, 0.38f)
            .map { factor -> lerp(Color(0xFFFFFFFF), tint(palette), factor) }
    }

    fun buttonInk(palette: String = "original"): Color =
        Color(ImpulsoIdentityR313.primaryInk(palette))

    fun scheme(dark: Boolean, palette: String = "original"): ColorScheme {
        val m = metal(dark, palette)
        // Dark mode uses white with 18% hue. Light mode picks a fixed deep colour by the name
        // Appearance.palette returns, and any other name gets the else colour.
        val accent = if (dark) lerp(Color(0xFFFFFFFF), tint(palette), 0.18f) else when (
            Appearance.palette(palette)
        ) {
            "technology" -> Color(0xFF173D59)
            "precision" -> Color(0xFF102D7B)
            "sophistication" -> Color(0xFF512712)
            else -> Color(0xFF005840)
        }
        // Roles not set in copy keep their values from Appearance.scheme.
        val base = Appearance.scheme(palette, dark)
        // A transparent surfaceTint means elevated surfaces show the metal tones without a
        // primary-coloured overlay.
        return base.copy(
            primary = accent,
            onPrimary = if (dark) Color(0xFF003F2B) else Color(0xFFFFFFFF),
            primaryContainer = m.middle,
            onPrimaryContainer = m.ink,
            secondary = accent,
            secondaryContainer = m.low,
            onSecondaryContainer = m.ink,
            background = m.low,
            onBackground = m.ink,
            surface = m.middle,
            onSurface = m.ink,
            surfaceVariant = m.low,
            onSurfaceVariant = m.muted,
            outline = m.line,
            outlineVariant = m.line,
            error = if (dark) Color(0xFFFFCDC7) else Color(0xFF8B142C),
            surfaceTint = Color.Transparent,
            surfaceBright = m.high,
            surfaceContainer = m.low,
            surfaceContainerLow = m.high,
            surfaceContainerHigh = m.middle,
            surfaceContainerHighest = m.middle,
            surfaceContainerLowest = m.low,
            surfaceDim = m.low,
        )
    }

    /**
     * The gradient runs high, low, middle along the default top-left to bottom-right diagonal.
     */
    fun backdrop(dark: Boolean, palette: String = "original"): Brush =
        metal(dark, palette).let { m ->
            Brush.linearGradient(listOf(m.high, m.low, m.middle))
        }

    private val font = FontFamily(Font(R.font.inter_variable))
    /**
     * Every style uses the inter_variable font. titleLarge and bodySmall also get fixed sizes and
     * line heights.
     */
    val typography = DriveMaxTypography.copy(
        displayLarge = DriveMaxTypography.displayLarge.copy(fontFamily = font),
        displayMedium = DriveMaxTypography.displayMedium.copy(fontFamily = font),
        displaySmall = DriveMaxTypography.displaySmall.copy(fontFamily = font),
        headlineLarge = DriveMaxTypography.headlineLarge.copy(fontFamily = font),
        headlineMedium = DriveMaxTypography.headlineMedium.copy(fontFamily = font),
        headlineSmall = DriveMaxTypography.headlineSmall.copy(fontFamily = font),
        titleLarge = DriveMaxTypography.titleLarge.copy(
            fontFamily = font,
            fontSize = 18.sp,
            lineHeight = 23.sp,
        ),
        titleMedium = DriveMaxTypography.titleMedium.copy(fontFamily = font),
        titleSmall = DriveMaxTypography.titleSmall.copy(fontFamily = font),
        bodyLarge = DriveMaxTypography.bodyLarge.copy(fontFamily = font),
        bodyMedium = DriveMaxTypography.bodyMedium.copy(fontFamily = font),
        bodySmall = DriveMaxTypography.bodySmall.copy(
            fontFamily = font,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        ),
        labelLarge = DriveMaxTypography.labelLarge.copy(fontFamily = font),
        labelMedium = DriveMaxTypography.labelMedium.copy(fontFamily = font),
        labelSmall = DriveMaxTypography.labelSmall.copy(fontFamily = font),
    )
}
