package br.com.calvizo.app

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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

val LocalAluminiumMode = staticCompositionLocalOf { AluminiumMode() }

@Composable
fun BrushedAppTheme(palette: String, dark: Boolean, content: @Composable () -> Unit) {
    // This theme always turns the aluminium mode on for its content.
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

fun Modifier.aluminiumBackdrop(dark: Boolean, palette: String = "original"): Modifier = this.drawWithCache {
    val background = AluminiumVisual.backdrop(dark, palette)
    val pattern = if (dark) Color.White.copy(alpha = 0.025f) else Color(0xFF1A2C39).copy(alpha = 0.035f)
    onDrawBehind {
        drawRect(background)
        // Grain lines start 1dp down and repeat every 2dp, so a 100dp-tall area gets 50 lines.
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
    val tone = when {
        // Gold ignores dark, palette and menuLevel.
        gold -> AluminiumVisual.Metal(Color(0xFFFFE98A), Color(0xFFFFC400), Color(0xFFE9AD00), Color(0xFF8A5C00), Color(0xFFB67F06), Color(0xFF111827), Color(0xFF483A16))
        menuLevel != null -> MenuPresentation.surface(menuLevel, dark, palette)
        else -> AluminiumVisual.metal(dark, palette)
    }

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
            val solidDepth = if (flat) 0f else depth.dp.toPx()
            val clipPath = Path().apply {
                addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(corner, corner)))
            }
            val surfaceColors = if (black) {
                // A plate from the palette wins; the fixed dark stops are used only when it
                // returns null.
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
                // Listing the stops high to high makes the face lighter at both ends and darker in
                // the middle.
                listOf(tone.high, tone.middle, tone.low, tone.middle, tone.high)
            }
            val edgeColor = tone.edge
            val grainColor = if (dark) Color.White.copy(alpha = 0.025f) else Color(0xFF1A2C39).copy(alpha = 0.035f)
            val brush = Brush.linearGradient(
                colors = surfaceColors,
                start = Offset.Zero,
                end = Offset(size.width, size.height * 0.6f)
            )

            onDrawBehind {
                if (!flat) {
                    // The edge slab is shifted down by the full depth and the line slab by 45% of
                    // it; the face drawn next covers their tops. With depth 7 only a 7dp edge band
                    // and a 3.15dp line band show below the face. Keep this order.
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
                // Save before clipping and restore in finally, so the rounded clip never reaches
                // the outline, highlight or later draws, even if a draw throws.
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
                    // Put the pre-clip size back so the outline and highlight below use the same
                    // bounds as the face.
                    drawContext.size = drawSize
                }
                drawRoundRect(
                    color = tone.line,
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(width = 1.dp.toPx())
                )
                if (!flat) {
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

@Composable
fun AluminiumCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val mode = LocalAluminiumMode.current
    val shape = RoundedCornerShape(20.dp)

    // When the mode is not enabled, fall back to a plain Material card with the same shape.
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

    // Added after the plate's padding, so the touch area leaves out the depth band.
    val clickable = if (onClick != null) Modifier.clickable(enabled, role = Role.Button, onClick = onClick) else Modifier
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
