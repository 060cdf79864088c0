/*
 * Shows an amount string on one line, shrinking its font until it fits the width the parent
 * allows. A text measurer reports the pixel width of the value at any candidate size, and
 * AmountTextFit.size turns that into the size to use. The result is remembered until the value,
 * width, style or measurer changes. Line height is scaled by the same ratio as the font.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun AmountText(
    value: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleMedium,
    fontWeight: FontWeight? = null,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    val textMeasurer = rememberTextMeasurer()
    // An explicit fontWeight overrides the style's weight; null keeps the style as given.
    val resolvedStyle = fontWeight?.let { style.copy(fontWeight = it) } ?: style

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // fillMaxWidth makes this the full width offered by the parent, in pixels.
        val availableWidthPx = constraints.maxWidth.toFloat()
        val preferredFontSize = if (resolvedStyle.fontSize.isSp) {
            resolvedStyle.fontSize.value
        } else {
            // Used when the style's size is not in sp, for example em or unspecified.
            16f
        }

        // Font size at which the value fits on a single line within the available width
        val fittedFontSize = remember(value, availableWidthPx, resolvedStyle, textMeasurer) {
            // The lambda returns the measured width in pixels of the value at a candidate sp size.
            AmountTextFit.size(preferredFontSize, availableWidthPx) { size ->
                textMeasurer.measure(
                    text = AnnotatedString(value),
                    style = resolvedStyle.copy(fontSize = size.sp),
                ).size.width.toFloat()
            }
        }

        // No wrapping and one line, so the text is drawn the same way it was measured.
        Text(
            text = value,
            color = color,
            softWrap = false,
            maxLines = 1,
            style = resolvedStyle.copy(
                fontSize = fittedFontSize.sp,
                lineHeight = when {
                    // With lineHeight 24sp, preferred size 16 and fitted size 12, the line height
                    // becomes 24 × 12 / 16 = 18sp.
                    resolvedStyle.lineHeight.isSp ->
                        (resolvedStyle.lineHeight.value * fittedFontSize / preferredFontSize).sp
                    else -> TextUnit.Unspecified
                },
            ),
        )
    }
}
