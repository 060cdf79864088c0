/*
 * Builds Compose pieces for dense value screens: an amount text whose font size is fitted to the
 * available width, a one-line label that opens a dialog with its full wording when tapped, and a
 * grid that places indexed cells into rows. Each text is first passed through UiStrings.translate
 * with LocalAppLanguage. The size choice is left to UiPresentationR349.fitValue and the column
 * count to UiPresentationR349.columns. The composable supplies the measuring and the layout around
 * those results.
 */
package br.com.calvizo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a translated amount on one line at a size fitted to the width, switching to the translated
 * compact fallback when the full text is too wide at 16sp.
 */
@Composable
internal fun ReadableAmountR349(
    value: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleMedium,
    fontWeight: FontWeight? = null,
    color: Color = MaterialTheme.colorScheme.onSurface,
    compactFallback: String? = null,
) {
    val language = LocalAppLanguage.current
    val displayText = UiStrings.translate(value, language)
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val baseStyle = if (fontWeight == null) style else style.copy(fontWeight = fontWeight)
    // Merging descendants lets accessibility services treat the box and its text as a single node.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
    ) {
        val width = constraints.maxWidth.toFloat()
        val compact = compactFallback?.let { UiStrings.translate(it, LocalAppLanguage.current) }
        // The compact fallback is used only when the full text does not fit at 16sp.
        val compactRequired = compact != null && textMeasurer.measure(
            AnnotatedString(displayText),
            style = baseStyle.copy(fontSize = 16.sp),
            softWrap = false,
            maxLines = 1,
        ).size.width > width
        // checkNotNull cannot throw here, because compactRequired is true only when compact is
        // non-null.
        val visibleText = if (compactRequired) checkNotNull(compact) else displayText
        // A font size given in em or left unspecified is not sp, so the fitting starts from 16
        // instead.
        val requestedSize = baseStyle.fontSize.takeIf { it.isSp }?.value ?: 16f
        // Keyed on text, width, style and both density factors, so the repeated measuring runs
        // again only when one of them changes.
        val fittedSize = remember(
            visibleText,
            width,
            baseStyle,
            density.density,
            density.fontScale,
            textMeasurer,
        ) {
            // fitValue gets the requested size, the width in pixels and a callback that returns
            // the one-line pixel width of the visible text at any candidate sp size.
            UiPresentationR349.fitValue(requestedSize, width) { candidateSize ->
                textMeasurer.measure(
                    AnnotatedString(visibleText),
                    style = baseStyle.copy(fontSize = candidateSize.sp),
                    softWrap = false,
                    maxLines = 1,
                ).size.width.toFloat()
            }
        }
        // If the fitted size still overflows, Clip and this scroll let the user drag to see the
        // rest instead of an ellipsis.
        val horizontalScroll = Modifier.horizontalScroll(rememberScrollState())
        // When the compact text is shown, screen readers still announce the full translated text.
        val accessibilityLabel = if (compactRequired) {
            Modifier.semantics { contentDescription = displayText }
        } else {
            Modifier
        }
        // The line height is left unspecified so it follows the fitted size rather than the
        // style's own value.
        Text(
            text = visibleText,
            modifier = horizontalScroll.then(accessibilityLabel),
            style = baseStyle.copy(
                fontSize = fittedSize.sp,
                lineHeight = TextUnit.Unspecified,
            ),
            color = color,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        )
    }
}

/**
 * Shows a short translated label truncated with an ellipsis; it exposes the full label to
 * accessibility and shows it in a dialog on click.
 */
@Composable
internal fun CompactLabelR349(
    label: String,
    modifier: Modifier = Modifier,
    fullLabel: String = label,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    val language = LocalAppLanguage.current
    val displayLabel = UiStrings.translate(fullLabel, language)
    // Keying on displayLabel closes the dialog again whenever the label or language changes.
    var details by remember(displayLabel) { mutableStateOf(false) }
    Text(
        text = UiStrings.translate(label, language),
        modifier = modifier
            .clickable(
                onClickLabel = if (language == "en") "Full label" else "Descrição completa",
                onClick = { details = true },
            )
            .semantics { contentDescription = displayLabel },
        style = style,
        color = color,
        fontWeight = style.fontWeight ?: FontWeight.SemiBold,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
    if (details) {
        // The dialog shows the translated full label as its help text, and closing it clears the
        // details flag.
        MetricHelpDialogR344(
            title = if (language == "en") "Description" else "Descrição",
            value = "",
            help = displayLabel,
            en = language == "en",
            onClose = { details = false },
        )
    }
}

/**
 * Lays out count cells in rows of equal-weight boxes, calling content with each index from 0 to
 * count − 1.
 */
@Composable
internal fun ResponsiveCellsR349(
    count: Int,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // chunked requires a column count of at least one and throws otherwise. A count of zero
        // yields no rows.
        val columns = UiPresentationR349.columns(maxWidth.value, density.fontScale)
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            (0 until count).chunked(columns).forEach { rowIndexes ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // For example, count 5 with 2 columns gives rows [0, 1], [2, 3] and [4].
                    rowIndexes.forEach { index ->
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) { content(index) }
                    }
                    // A short row gets one weighted spacer. With 3 columns, a lone last cell
                    // therefore takes half the row, not a third.
                    if (rowIndexes.size < columns) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
