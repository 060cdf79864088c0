package br.com.calvizo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
private fun StatementMoneyR374(
    text: String,
    value: Double?,
    modifier: Modifier = Modifier,
    preferred: Float = 12f,
    textAlign: TextAlign = TextAlign.End
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val base = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
    // At extreme font scales the value must remain atomic. It can scroll
    // horizontally and opens a precise dialog, but never breaks its rendering.
    var fullShown by remember(text) { mutableStateOf(false) }
    BoxWithConstraints(modifier, contentAlignment = if (textAlign == TextAlign.Start) Alignment.CenterStart else Alignment.CenterEnd) {
        // The keys include font scale because the measured pixel width of an sp size changes with
        // it, and maxWidth because the same text must be refitted when the slot resizes.
        val size = remember(text, constraints.maxWidth, preferred, base, density.fontScale) {
            var size = preferred
            // Shrinks in 0.5sp steps until the single-line width fits or 9sp is reached, so from
            // 12sp there are at most six steps; text still too wide at 9sp is left to the
            // horizontal scroll.
            while (size > 9f && measurer.measure(AnnotatedString(text), base.copy(fontSize = size.sp), softWrap = false, maxLines = 1).size.width > constraints.maxWidth) {
                size = (size - 0.5f).coerceAtLeast(9f)
            }
            size
        }
        Text(
            text,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .clickable(onClickLabel = "Valor completo") { fullShown = true }
                .semantics(mergeDescendants = false) { contentDescription = text },
            color = signedValueColorR344(value),
            textAlign = textAlign,
            style = base.copy(fontSize = size.sp),
            maxLines = 1,
            softWrap = false
        )
    }
    // The flag is keyed on text, so a new value closes any open dialog.
    if (fullShown) MetricHelpDialogR344("Valor completo", text, "O valor completo é preservado em centavos e permanece em uma única linha.", false, value) { fullShown = false }
}
