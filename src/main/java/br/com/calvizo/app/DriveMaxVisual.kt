/*
 * Supplies the app's Material 3 theme pieces (one font family, a typography set, shapes and a
 * field text style) and wrapper composables for a slider and two kinds of button. DriveMaxSlider
 * chooses its look from the value range alone: the ranges 0..5 and 0..100 get a gradient ruler
 * track with three labels under it, and every other range gets a plain track whose fill follows
 * the value. Both buttons wrap the caller's onClick so that InterfaceSound.play runs first. Each
 * button reads LocalAluminiumMode and draws either through the aluminiumPlate modifier with a
 * transparent container, or as a standard Material button.
 */
package br.com.calvizo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Slider
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only two faces are registered, normal and bold, so the SemiBold styles below have no exact face
 * in this family.
 */
val DriveMaxFont = FontFamily(
    Font(R.font.liberation_sans_regular, FontWeight.Normal),
    Font(R.font.liberation_sans_bold, FontWeight.Bold)
)

/**
 * Every style in this file is built here with the same family, zero letter spacing and font
 * padding switched off, so size and line height alone set the vertical metrics; for example,
 * textStyle(13f, 20.15f) gives 13 sp text on 20.15 sp lines.
 */
private fun textStyle(size: Float, line: Float, weight: FontWeight = FontWeight.Normal): TextStyle {
    return TextStyle(
        fontFamily = DriveMaxFont,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = line.sp,
        letterSpacing = 0.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
}

/**
 * Line heights are set per slot rather than by one ratio: body text uses 1.55 for 13 sp (13 × 1.55
 * = 20.15) and 1.5 for 11 sp (16.5), titleLarge uses 1.3 (17 × 1.3 = 22.1), and displaySmall uses
 * 1.2 (27 × 1.2 = 32.4).
 */
val DriveMaxTypography = Typography(
    displayLarge = textStyle(32f, 38f, FontWeight.Bold),
    displayMedium = textStyle(30f, 36f, FontWeight.Bold),
    displaySmall = textStyle(27f, 32.4f, FontWeight.Bold),
    headlineLarge = textStyle(25f, 28f, FontWeight.Bold),
    headlineMedium = textStyle(23f, 28f, FontWeight.Bold),
    headlineSmall = textStyle(21f, 27f, FontWeight.Bold),
    titleLarge = textStyle(17f, 22.1f, FontWeight.Bold),
    titleMedium = textStyle(16f, 20f, FontWeight.Bold),
    titleSmall = textStyle(14f, 18f, FontWeight.SemiBold),
    bodyLarge = textStyle(13f, 20.15f),
    bodyMedium = textStyle(13f, 20.15f),
    bodySmall = textStyle(11f, 16.5f),
    labelLarge = textStyle(13f, 18f, FontWeight.SemiBold),
    labelMedium = textStyle(12f, 17f),
    labelSmall = textStyle(11f, 16f)
)

/**
 * Radii grow from 11 dp to 23 dp across the five slots; the 13 dp small slot matches the corners
 * both buttons below use by default.
 */
val DriveMaxShapes = Shapes(
    extraSmall = RoundedCornerShape(11.dp),
    small = RoundedCornerShape(13.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(23.dp)
)

/**
 * Same size and line height as titleMedium, but at normal weight.
 */
val DriveMaxFieldText = textStyle(16f, 20f)

@Composable
fun DriveMaxSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onValueChangeFinished: (() -> Unit)? = null,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0
) {
    val activeColor = MaterialTheme.colorScheme.primary
    val inactiveColor = MaterialTheme.colorScheme.outlineVariant
    val rulerSlider = valueRange.start == 0f &&
        (valueRange.endInclusive == 5f || valueRange.endInclusive == 100f)
    // Three fixed colours are spread evenly from the start to the end of the ruler track.
    val rulerColors = listOf(Color(0xFFC73139), Color(0xFFE5B635), Color(0xFF00855D))
    // Slider values start at the right in right-to-left layouts, while horizontalGradient runs
    // left to right. Reversing the list keeps the first colour at the value-range start in both
    // directions.
    val gradientIsRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val rulerGradient = if (gradientIsRtl) rulerColors.reversed() else rulerColors
    if (rulerSlider) {
        // In ruler mode the caller's modifier goes on the column, not on the slider; the slider
        // fills the column and is at least 44 dp tall.
        Column(modifier.fillMaxWidth()) {
            DriveMaxSliderControl(
                value, onValueChange, enabled, onValueChangeFinished, steps,
                valueRange, activeColor, inactiveColor, true, rulerGradient,
                Modifier.fillMaxWidth().heightIn(min = 44.dp)
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Only the exact value "en" selects English labels; any other language value
                // passes false.
                val english = LocalAppLanguage.current == "en"
                // Labels sit at 0, half and the end of the range: 0.0, 50.0 and 100.0 for 0..100,
                // or 0.0, 2.5 and 5.0 for 0..5. SpaceBetween places them at the start, centre and
                // end.
                val ticks = listOf(0.0, valueRange.endInclusive.toDouble() / 2.0, valueRange.endInclusive.toDouble())
                ticks.forEach { tick ->
                    Text(
                        NumericRulerRules.label(tick, english),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // Returning here keeps the plain control below from being drawn under the ruler.
        return
    }
    // For plain ranges, the gradient argument is passed but not read, because rulerSlider is
    // false.
    DriveMaxSliderControl(
        value, onValueChange, enabled, onValueChangeFinished, steps,
        valueRange, activeColor, inactiveColor, false, rulerGradient, modifier
    )
}

/**
 * Both slider layouts share this Slider with a 16 dp round thumb, which is drawn in the inactive
 * colour when disabled.
 */
@Composable
private fun DriveMaxSliderControl(
    value: Float,
    onValueChange: (Float) -> Unit,
    enabled: Boolean,
    onValueChangeFinished: (() -> Unit)?,
    steps: Int,
    valueRange: ClosedFloatingPointRange<Float>,
    activeColor: Color,
    inactiveColor: Color,
    rulerSlider: Boolean,
    rulerGradient: List<Color>,
    modifier: Modifier
) {
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        thumb = {
            Box(
                Modifier.size(16.dp).background(
                    if (enabled) activeColor else inactiveColor, CircleShape
                )
            )
        },
        track = { state ->
            if (rulerSlider) {
                // The ruler track does not show the value: it is always the full-width 8 dp
                // gradient, at half opacity when disabled, so only the thumb marks the position.
                Box(
                    Modifier.fillMaxWidth().height(8.dp).clip(CircleShape)
                        .alpha(if (enabled) 1f else 0.5f)
                        .background(Brush.horizontalGradient(rulerGradient))
                )
            } else {
                // The track reads range and value from the slider state rather than from the
                // parameters.
                val span = state.valueRange.endInclusive - state.valueRange.start
                // A zero-width range gives 0 instead of dividing by zero; for range 0..10 and
                // value 2.5, fraction is 2.5 / 10 = 0.25.
                val fraction = if (span > 0f) (state.value - state.valueRange.start) / span else 0f
                Box(
                    Modifier.fillMaxWidth()
                        .height(4.dp)
                        .background(inactiveColor, CircleShape)
                ) {
                    // Coercing to 0..1 stops a value outside the range from drawing the active
                    // fill past either end of the track.
                    Box(
                        Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f))
                            .height(4.dp)
                            .background(activeColor, CircleShape)
                    )
                }
            }
        }
    )
}

@Composable
fun DriveMaxOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(13.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 11.dp, vertical = 7.dp),
    selected: Boolean = false,
    menuLevel: MenuLevel? = null,
    content: @Composable RowScope.() -> Unit
) {
    // The same source is handed to OutlinedButton, so pressed tracks this button's own touches and
    // lights it up while held.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val highlighted = selected || pressed
    val context = LocalContext.current
    // The wrapper is rebuilt only when context or onClick changes; the sound call always runs
    // before the caller's action.
    val click = remember(context, onClick) {
        {
            InterfaceSound.play(context)
            onClick()
        }
    }
    val aluminium = LocalAluminiumMode.current
    // In aluminium mode the container is transparent and border is null, so the look comes from
    // aluminiumPlate, which gets highlighted; unlike DriveMaxButton, enabled is not passed to it.
    if (aluminium.enabled) {
        // Menu buttons get softness 16 and others 11; the 3f and false arguments are fixed.
        val shadowSoftness = if (menuLevel != null) 16f else 11f
        val aluminiumModifier = modifier
            .heightIn(min = 44.dp)
            .aluminiumPlate(
                aluminium.dark,
                shadowSoftness,
                3f,
                false,
                aluminium.palette,
                highlighted,
                aluminium.flat,
                menuLevel = menuLevel
            )
        // With no menuLevel there is no presentation, so label and disabled colours fall back to
        // the theme's onSurface.
        val colourPresentation = menuLevel?.let {
            MenuPresentation.surface(it, aluminium.dark, aluminium.palette)
        }
        // Highlighted labels are always white; borderColour is used only for the disabled content,
        // at half alpha.
        val labelColour = if (highlighted) Color.White
        else colourPresentation?.ink ?: MaterialTheme.colorScheme.onSurface
        val borderColour = colourPresentation?.ink ?: MaterialTheme.colorScheme.onSurface
        val colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = labelColour,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = borderColour.copy(alpha = 0.5f)
        )
        OutlinedButton(
            onClick = click,
            modifier = aluminiumModifier,
            enabled = enabled,
            shape = shape,
            colors = colors,
            border = null,
            contentPadding = contentPadding,
            interactionSource = source,
            content = content
        )
        return
    }
    // Without aluminium mode the button keeps a 1 dp outlineVariant border, drawn at half alpha
    // when disabled.
    val legacyModifier = modifier.heightIn(min = 44.dp)
    val border = BorderStroke(
        1.dp,
        MaterialTheme.colorScheme.outlineVariant.copy(alpha = if (enabled) 1f else 0.5f)
    )
    // A highlighted menu button takes the first entry of selectedPlate for the palette; a null or
    // empty result falls back to the same fixed dark colour used for highlighted non-menu buttons.
    val containerColour = if (highlighted) {
        if (menuLevel != null) {
            ImpulsoIdentityR313.selectedPlate(aluminium.palette)?.firstOrNull()
                ?.let { Color(it) } ?: Color(0xFF17191B)
        } else Color(0xFF17191B)
    } else {
        // Unhighlighted buttons use the menu level's middle surface colour, or the theme surface
        // when menuLevel is null.
        menuLevel?.let {
            MenuPresentation.surface(it, aluminium.dark, aluminium.palette).middle
        } ?: MaterialTheme.colorScheme.surface
    }
    val labelColour = if (highlighted) Color.White
    else menuLevel?.let {
        MenuPresentation.surface(it, aluminium.dark, aluminium.palette).ink
    } ?: MaterialTheme.colorScheme.onSurface
    // Disabled colours ignore highlight: they are the unhighlighted container and ink, with the
    // ink at half alpha.
    val legacyContainer = menuLevel?.let {
        MenuPresentation.surface(it, aluminium.dark, aluminium.palette).middle
    } ?: MaterialTheme.colorScheme.surface
    val legacyLabel = menuLevel?.let {
        MenuPresentation.surface(it, aluminium.dark, aluminium.palette).ink
    } ?: MaterialTheme.colorScheme.onSurface
    val colors = ButtonDefaults.outlinedButtonColors(
        containerColor = containerColour,
        contentColor = labelColour,
        disabledContainerColor = legacyContainer,
        disabledContentColor = legacyLabel.copy(alpha = 0.5f)
    )
    OutlinedButton(
        onClick = click,
        modifier = legacyModifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        border = border,
        contentPadding = contentPadding,
        interactionSource = source,
        content = content
    )
}

/**
 * Filled counterpart of DriveMaxOutlinedButton: it has the same sound-then-onClick wrapper, but no
 * selected state, no menu level and no shared interaction source.
 */
@Composable
fun DriveMaxButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    val context = LocalContext.current
    val click = remember(onClick, context) {
        {
            InterfaceSound.play(context)
            onClick()
        }
    }
    val aluminium = LocalAluminiumMode.current
    // Here enabled is passed to aluminiumPlate, with softness 13 and 6f; content ink comes from
    // AluminiumVisual.buttonInk for the palette.
    if (aluminium.enabled) {
        val buttonModifier = modifier
            .heightIn(min = 44.dp)
            .aluminiumPlate(
                aluminium.dark,
                13f,
                6f,
                enabled,
                aluminium.palette,
                flat = aluminium.flat
            )
        val colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = AluminiumVisual.buttonInk(aluminium.palette),
            disabledContainerColor = Color.Transparent,
            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
        )
        Button(
            onClick = click,
            modifier = buttonModifier,
            enabled = enabled,
            shape = RoundedCornerShape(13.dp),
            colors = colors,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            content = content
        )
        return
    }
    // Outside aluminium mode no colours are given, so Material's default button colours apply;
    // shape, padding and the 44 dp minimum match the aluminium branch.
    Button(
        onClick = click,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(13.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        content = content
    )
}

/** Test tags of shared pieces. */
object DriveMaxTestTags {
    /**
     * Tests locate the element by this exact string, so changing it means changing every test that
     * uses it.
     */
    const val PREMIUM_DETAIL = "premium-detail"
}
