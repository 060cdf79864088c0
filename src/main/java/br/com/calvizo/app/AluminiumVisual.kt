/*
 * Builds the brushed-metal look of the app: a palette hue is blended into fixed gray bases to make
 * a Metal set of shades, which feeds a Material ColorScheme, a gradient backdrop and the plate
 * drawing. BrushedAppTheme installs that scheme and typography and publishes an AluminiumMode
 * through LocalAluminiumMode. AluminiumCard reads that mode to choose between a plain Material
 * Card and a Surface painted by aluminiumPlate. The backdrop and plate modifiers build their
 * brushes inside drawWithCache, then paint a gradient overlaid with 0.5 dp horizontal hairlines
 * every 2 dp.
 */
package br.com.calvizo.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Shared colors, brushes and type styles for the brushed-metal theme, all derived from a palette
 * name and the dark flag.
 */
object AluminiumVisual {
    /**
     * Seven shades of one metal: high, middle and low are the surface gradient stops, edge and
     * line paint the plate's side and outline, and ink and muted are text colors.
     */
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
     * Turns the palette's hue value from BrushedThemeRules into a Color; every tinted blend below
     * mixes toward it.
     */
    private fun tint(palette: String): Color = Color(BrushedThemeRules.hue(palette))

    /**
     * Each shade is a fixed gray lerped toward the palette hue by a small fraction, so the gray
     * dominates; for example 0.25f keeps three quarters of the base. Dark mode uses darker bases
     * with light ink, light mode lighter bases with dark ink, and ink and muted never take the
     * hue.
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

    /**
     * Gradient stops for primary plates: the fixed list from ImpulsoIdentityR313 when it has one
     * for the palette, otherwise five stops from white toward the hue at 18, 44, 50, 56 and 38
     * percent, so the middle of the plate is the most tinted.
     */
    fun primaryStops(palette: String = "original"): List<Color> {
        ImpulsoIdentityR313.primaryPlate(palette)?.let { return it.map { value -> Color(value) } }
        return listOf(0.18f, 0.44f, 0.50f, 0.56f, 0.38f)
            .map { factor -> lerp(Color(0xFFFFFFFF), tint(palette), factor) }
    }

    fun buttonInk(palette: String = "original"): Color =
        Color(ImpulsoIdentityR313.primaryInk(palette))

    fun scheme(dark: Boolean, palette: String = "original"): ColorScheme {
        val m = metal(dark, palette)
        // In dark mode the accent is a light tint (white moved 18 percent toward the hue); in
        // light mode it is a fixed dark color picked by the name Appearance.palette returns, and
        // any unlisted name falls to the last branch.
        val accent = if (dark) lerp(Color(0xFFFFFFFF), tint(palette), 0.18f) else when (
            Appearance.palette(palette)
        ) {
            "technology" -> Color(0xFF173D59)
            "precision" -> Color(0xFF102D7B)
            "sophistication" -> Color(0xFF512712)
            else -> Color(0xFF005840)
        }
        // Roles not overridden below keep the values of the palette's base scheme from Appearance.
        val base = Appearance.scheme(palette, dark)
        // Backgrounds, surfaces and containers all map onto the three metal shades, and
        // surfaceTint is transparent so Material tonal elevation does not tint them.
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
     * Diagonal gradient across the whole area, running from the high shade through low to middle.
     */
    fun backdrop(dark: Boolean, palette: String = "original"): Brush =
        metal(dark, palette).let { m ->
            Brush.linearGradient(listOf(m.high, m.low, m.middle))
        }

    private val font = FontFamily(Font(R.font.inter_variable))
    /**
     * Copies the base typography with the inter_variable font on all fifteen styles; only
     * titleLarge (18 sp on 23 sp lines) and bodySmall (12 sp on 18 sp lines) also change size.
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

/**
 * Static local, so a new provided mode recomposes everything under the provider; outside
 * BrushedAppTheme readers get a default AluminiumMode().
 */
val LocalAluminiumMode = staticCompositionLocalOf { AluminiumMode() }

/**
 * Installs the aluminium mode and the Material theme together; the mode gets the palette as
 * returned by Appearance.palette, while the color scheme receives the raw palette string.
 */
@Composable
fun BrushedAppTheme(palette: String, dark: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalAluminiumMode provides AluminiumMode(
            enabled = true,
            dark = dark,
            palette = Appearance.palette(palette)
        )
    ) {
        MaterialTheme(
            colorScheme = AluminiumVisual.scheme(dark, palette),
            shapes = DriveMaxShapes,
            typography = AluminiumVisual.typography,
            content = content
        )
    }
}

/**
 * The brush and hairline color are built once per cache and reused on each redraw until the size
 * or a read state changes.
 */
fun Modifier.aluminiumBackdrop(dark: Boolean, palette: String = "original"): Modifier = this.drawWithCache {
    val background = AluminiumVisual.backdrop(dark, palette)
    val pattern = if (dark) Color.White.copy(alpha = 0.025f) else Color(0xFF1A2C39).copy(alpha = 0.035f)
    onDrawBehind {
        drawRect(background)
        // Hairlines start 1 dp down and repeat every 2 dp; on a 10 dp tall area they fall at 1, 3,
        // 5, 7 and 9 dp.
        var y = 1.dp.toPx()
        while (y < size.height) {
            drawLine(
                color = pattern,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = 0.5f.dp.toPx()
            )
            y += 2.dp.toPx()
        }
    }
}

/**
 * Paints a raised metal plate behind the content: a colored side slab below, a clipped gradient
 * face with grain, a 1 dp outline and a top highlight. With flat, the slab, shadow, bottom padding
 * and highlight are all dropped.
 */
fun Modifier.aluminiumPlate(
    dark: Boolean,
    radius: Float = 20f,
    depth: Float = 7f,
    primary: Boolean = false,
    palette: String = "original",
    black: Boolean = false,
    flat: Boolean = false,
    gold: Boolean = false,
    menuLevel: MenuLevel? = null,
): Modifier {
    // Shade source by priority: gold wins over menuLevel, and the palette metal is used only when
    // neither is set.
    val tone = when {
        gold -> AluminiumVisual.Metal(Color(0xFFFFE98A), Color(0xFFFFC400), Color(0xFFE9AD00), Color(0xFF8A5C00), Color(0xFFB67F06), Color(0xFF111827), Color(0xFF483A16))
        menuLevel != null -> MenuPresentation.surface(menuLevel, dark, palette)
        else -> AluminiumVisual.metal(dark, palette)
    }

    // Non-flat plates reserve depth dp of bottom padding, so the draw area below covers only the
    // face and the side slab drawn under it lands in that reserved space.
    return this
        .then(
            // Espacamento tecnico reservado para a profundidade e a sombra da placa.
            if (flat) Modifier
            else Modifier
                .padding(bottom = depth.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(radius.dp),
                    clip = false
                )
        )
        .drawWithCache {
            val corner = radius.dp.toPx()
            // Side thickness in pixels; zero for flat plates, which also skip the slab drawing.
            val solidDepth = if (flat) 0f else depth.dp.toPx()
            val clipPath = Path().apply {
                addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(corner, corner)))
            }
            // Face colors by priority: black (the palette's selected-plate list or five fixed dark
            // stops), then primary stops, then the plate's own metal.
            val surfaceColors = if (black) {
                ImpulsoIdentityR313.selectedPlate(palette)?.map { Color(it) }
                    ?: listOf(
                        Color(0xFF383B3D),
                        Color(0xFF101214),
                        Color(0xFF25282A),
                        Color(0xFF08090A),
                        Color(0xFF303335)
                    )
            } else if (primary) {
                AluminiumVisual.primaryStops(palette)
            } else {
                // Symmetric stops put the low shade in the middle of the diagonal and the high
                // shade at both ends.
                listOf(tone.high, tone.middle, tone.low, tone.middle, tone.high)
            }
            val edgeColor = tone.edge
            val grainColor = if (dark) Color.White.copy(alpha = 0.025f) else Color(0xFF1A2C39).copy(alpha = 0.035f)
            // The gradient ends at full width but 60 percent of the height, so it runs steeper
            // than the corner-to-corner diagonal and the last stop's color fills the area past
            // that point.
            val brush = Brush.linearGradient(
                colors = surfaceColors,
                start = Offset.Zero,
                end = Offset(size.width, size.height * 0.6f)
            )

            onDrawBehind {
                if (!flat) {
                    // Two offset copies of the face form the side: the edge color shifted down by
                    // the full depth and the line color by 45 percent of it, so a 7 dp depth gives
                    // bands reaching 7 dp and 3.15 dp below the face.
                    drawRoundRect(
                        color = edgeColor,
                        topLeft = Offset(0f, solidDepth),
                        size = size,
                        cornerRadius = CornerRadius(corner, corner)
                    )
                    drawRoundRect(
                        color = tone.line,
                        topLeft = Offset(0f, solidDepth * 0.45f),
                        size = size,
                        cornerRadius = CornerRadius(corner, corner)
                    )
                }

                // A estampa nunca pode passar dos cantos arredondados.
                val canvas = drawContext.canvas
                val drawSize = drawContext.size
                // Saving before the clip and restoring in finally keeps the rounded clip off the
                // outline and highlight drawn afterwards, even if a draw call throws.
                canvas.save()
                try {
                    drawContext.transform.clipPath(clipPath, androidx.compose.ui.graphics.ClipOp.Intersect)
                    drawRect(brush)
                    var y = 1.dp.toPx()
                    while (y < size.height) {
                        drawLine(
                            color = grainColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = 0.5f.dp.toPx()
                        )
                        y += 2.dp.toPx()
                    }
                } finally {
                    canvas.restore()
                    // Puts back the draw size read before the clip, so later calls measure against
                    // the same bounds.
                    drawContext.size = drawSize
                }
                // The 1 dp outline is stroked without the clip, over the face edge.
                drawRoundRect(
                    color = tone.line,
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(width = 1.dp.toPx())
                )
                if (!flat) {
                    // Highlight 2 dp down, inset by 70 percent of the corner radius at each end,
                    // which is 14 dp with the 20 dp default. The end is coerced to the start, so a
                    // plate narrower than twice the inset gets a zero-length line rather than a
                    // reversed one.
                    drawLine(
                        color = Color.White.copy(alpha = 0.75f),
                        start = Offset(corner * 0.7f, 2.dp.toPx()),
                        end = Offset((size.width - corner * 0.7f).coerceAtLeast(corner * 0.7f), 2.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                }
            }
        }
}

/**
 * Card whose look follows LocalAluminiumMode: a bordered Material Card when the mode is not
 * enabled, otherwise a transparent Surface over an aluminium plate.
 */
@Composable
fun AluminiumCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val mode = LocalAluminiumMode.current
    val shape = RoundedCornerShape(20.dp)

    // Fallback path: the clickable Card overload is used only when onClick is given, so cards
    // without it get no click handling or ripple.
    if (!mode.enabled) {
        val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        val elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        if (onClick == null) {
            Card(modifier, shape = shape, colors = colors, elevation = elevation, border = border, content = content)
        } else {
            Card(onClick, modifier, enabled, shape, colors, elevation = elevation, border = border, content = content)
        }
        return
    }

    // Clickable is chained after the plate, so it covers the face but not the bottom padding that
    // holds the side; Role.Button reports it to accessibility services as a button.
    val clickable = if (onClick != null) Modifier.clickable(enabled, role = Role.Button, onClick = onClick) else Modifier
    // The Surface color is transparent so it paints nothing over the plate, which alone supplies
    // the face.
    Surface(
        modifier
            .aluminiumPlate(mode.dark, palette = mode.palette, flat = mode.flat)
            .then(clickable),
        shape = shape,
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(content = content)
    }
}
