/*
 * Shows the accepted, completed and pending counts as three equal-width cards, each with a
 * one-line label above a large number. It measures the labels at the 11sp base style and shrinks
 * all three labels to one shared size when the longest would not fit a card.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DailyStatusCards(accepted: Int, completed: Int, pending: Int) {
    val rows = listOf("Aceitas" to accepted, "Concluídas" to completed, "Pendentes" to pending)
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // This is the text width one card leaves: the full width minus the two 8dp gaps, split
        // three ways, minus 6dp of padding on each side. At 360dp wide that is 344 / 3 − 12 ≈
        // 102.7dp.
        val availablePx = with(density) { ((maxWidth - 16.dp) / 3 - 12.dp).toPx() }.coerceAtLeast(1f)
        // This is the pixel width of the widest label at the base style. The floor of 1 keeps the
        // ratio below from dividing by zero.
        val longestPx = rows.maxOf { measurer.measure(it.first, labelStyle).size.width }.coerceAtLeast(1)
        // Shrink the label font so the longest label fits within one card's width.
        val labelSize = (11f * (availablePx / longestPx).coerceAtMost(1f)).sp
        // IntrinsicSize.Min, together with each card's fillMaxHeight, gives all three cards the
        // height of the tallest one.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            rows.forEach { (label, value) ->
                AluminiumCard(Modifier.weight(1f).fillMaxHeight().testTag("daily-status-$label")) { Column(Modifier.fillMaxWidth().heightIn(min = 84.dp).padding(horizontal = 6.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = labelStyle.copy(fontSize = labelSize), maxLines = 1, softWrap = false, modifier = Modifier.fillMaxWidth())
                    // Only the label is rescaled, so the count keeps a fixed 24sp whatever the
                    // card width.
                    Text(value.toString(), color = MaterialTheme.colorScheme.onSurface, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, softWrap = false, modifier = Modifier.fillMaxWidth())
                } }
            }
        }
    }
}
