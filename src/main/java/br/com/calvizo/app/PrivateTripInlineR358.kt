package br.com.calvizo.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.ceil

/** Short on-field titles; the complete names remain the accessibility text and the description source. */
fun tripCaptionR358(full: String): String = when (full) {
    "Ped\u00e1gios e extras" -> "Adicionais"
    "Tolls and extras" -> "Extras"
    "Dura\u00e7\u00e3o prevista" -> "Dura\u00e7\u00e3o"
    "Valor aprovado pelo cliente" -> "Valor aprovado"
    "Adiantamento solicitado" -> "Adiant. solicitado"
    "Adiantamento recebido" -> "Adiant. recebido"
    "Valor efetivamente recebido" -> "Recebido"
    "Or\u00e7amento previsto" -> "Or\u00e7amento"
    "Estimated quote" -> "Quote"
    "Amount approved by customer" -> "Approved amount"
    "Amount actually received" -> "Received"
    "Advance requested" -> "Advance req."
    "Advance received" -> "Advance recvd."
    "Expected duration" -> "Duration"
    else -> full
}

/**
 * One-line "label  value" row: the label falls back to its short caption and the value font
 * shrinks so the pair fits the available width; tapping a shortened label opens its full
 * description.
 */
@Composable
fun TripInlineResultR358(
    label: String,
    value: String,
    labelStyle: TextStyle,
    valueStyle: TextStyle,
    labelColor: Color,
    valueColor: Color,
    modifier: Modifier = Modifier,
    // Suffix for the `trip-label-<tag>` / `trip-value-<tag>` test tags. Blank means no tag.
    valueTag: String = "",
    // When no label fits beside the value, swap the value for the no-data text and try again.
    unavailable: Boolean = false,
    // Horizontal gap between the label and the value.
    gap: Dp = 8.dp,
    // Vertical alignment of the label and the value within the row.
    vertical: Alignment.Vertical = Alignment.CenterVertically,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Keyed on the label so an open description dialog closes when the row shows a different
    // field.
    var showDescription by remember(label) { mutableStateOf(false) }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val available = constraints.maxWidth.toFloat()
        // Measured single-line text width in pixels, plus one pixel of slack.
        fun w(text: String, style: TextStyle): Float = measurer.measure(AnnotatedString(text), style).size.width + 1f

        val gapPx = with(density) { gap.toPx() }
        val shortLabel = tripCaptionR358(label)
        // Label candidates, full name first, then its short caption.
        val labelCandidates = listOf(label, shortLabel).distinct()
        var effectiveValue = value
        // Holds the first label that fits beside the unshrunk value, so the full name wins over
        // the caption. Null means neither fits.
        var useShort = labelCandidates.firstNotNullOfOrNull { candidate ->
            if (w(candidate, labelStyle) + w(effectiveValue, valueStyle) + gapPx <= available) candidate else null
        }
        // Only an unavailable field may replace its value with the shorter no-data text. Otherwise
        // the value is shrunk instead.
        if (useShort == null && unavailable) {
            // A value of "Not provided" selects the English no-data text. Any other value gets the
            // Portuguese one.
            effectiveValue = if (value == "Not provided") "No data" else "Sem dados"
            useShort = labelCandidates.firstNotNullOfOrNull { candidate ->
                if (w(candidate, labelStyle) + w(effectiveValue, valueStyle) + gapPx <= available) candidate else null
            }
        }
        // If nothing fits, the short caption is used. When the caption equals the label, the label
        // itself is used.
        val chosenLabel = useShort ?: labelCandidates.last()
        // The label takes at most half of the space left after the gap.
        val labelWidth = minOf(w(chosenLabel, labelStyle), (available - gapPx).coerceAtLeast(2f) * 0.5f)
        // Kept at least one pixel so the shrink step always has a positive budget.
        val valueBudget = (available - gapPx - labelWidth).coerceAtLeast(1f)

        // Only values authored at 16sp or more are shrunk to fit; a non-sp size counts as 16.
        val valueSizeSp = if (valueStyle.fontSize.isSp) valueStyle.fontSize.value else 16f
        // Values below 16sp keep their authored size even if they overflow. They rely on the
        // horizontal scroll.
        val fittedValueSize = if (valueSizeSp >= 16f) {
            UiPresentationR349.fitValue(valueSizeSp, valueBudget) { sp -> w(effectiveValue, valueStyle.copy(fontSize = sp.sp)) }
        } else {
            valueSizeSp
        }
        // The original style is kept when the size is unchanged, so its own line height survives.
        // A shrunk size sets line height to 1.45×, e.g. 14sp gives 20.3sp.
        val fittedValueStyle = if (fittedValueSize == valueSizeSp) {
            valueStyle
        } else {
            valueStyle.copy(fontSize = fittedValueSize.sp, lineHeight = (fittedValueSize * 1.45f).sp)
        }
        val fittedValueWidth = w(effectiveValue, fittedValueStyle)
        // When a label fit, the value keeps its natural width and size. Otherwise it gets the
        // shrunk width, capped at the budget.
        val reservedValueWidth = if (useShort != null) {
            w(effectiveValue, valueStyle)
        } else {
            minOf(fittedValueWidth, valueBudget)
        }
        // Scroll positions reset whenever the displayed label or value changes.
        val labelScroll = remember(label, chosenLabel) { ScrollState(0) }
        val valueScroll = remember(value, effectiveValue) { ScrollState(0) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = vertical,
        ) {
            // The label takes whatever width the value leaves and scrolls if clipped.
            // Accessibility always reads the full name.
            Text(
                chosenLabel,
                Modifier
                    .weight(1f)
                    .horizontalScroll(labelScroll)
                    .semantics { contentDescription = label }
                    .then(if (chosenLabel != label) Modifier.clickable { showDescription = true } else Modifier)
                    .then(if (valueTag.isNotEmpty()) Modifier.testTag("trip-label-$valueTag") else Modifier),
                color = labelColor,
                softWrap = false,
                maxLines = 1,
                style = labelStyle,
            )
            Text(
                effectiveValue,
                Modifier
                    .width(with(density) { ceil(reservedValueWidth).toDp() })
                    .horizontalScroll(valueScroll)
                    .then(if (valueTag.isNotEmpty()) Modifier.testTag("trip-value-$valueTag") else Modifier)
                    .then(if (effectiveValue != value) Modifier.semantics { contentDescription = value } else Modifier),
                color = valueColor,
                softWrap = false,
                maxLines = 1,
                style = if (useShort != null) valueStyle else fittedValueStyle,
            )
        }
    }
    if (showDescription) {
        val english = LocalAppLanguage.current == "en"
        MetricHelpDialogR344(if (english) "Description" else "Descrição", "", label, english, onClose = { showDescription = false })
    }
}

/**
 * Whether a trip form field holds a usable value: no error, not blank, a parsable date or time,
 * or a number within the field's allowed range.
 */
fun tripFieldFilledR358(key: String, value: String, number: Boolean, hasError: Boolean): Boolean {
    // A field with an error or blank text never counts as filled, whatever its key.
    if (hasError || value.isBlank()) return false
    return when {
        // Date and time keys are checked before the number flag and use ISO formats.
        key == "date" -> runCatching { LocalDate.parse(value) }.isSuccess
        key == "time" -> runCatching { LocalTime.parse(value) }.isSuccess
        number -> {
            // A number that does not parse counts as empty.
            val n = PrivateTripRules.number(value) ?: return false
            // The advance percent allows 0 and 100. The listed keys need a value above zero. Other
            // numeric keys accept any parsed number.
            when (key) {
                "agreed" -> n > 0.0
                "totalKm", "passengerKm" -> n > 0.0
                "rate" -> n > 0.0
                "advanceAmount" -> n > 0.0
                "advancePercent" -> n in 0.0..100.0
                "duration" -> n > 0.0
                else -> true
            }
        }
        else -> value.isNotBlank()
    }
}
