/*
 * Shows a summary report as a themed panel, with cards for single metrics and a breakdown table of
 * rows. SummaryPanelR344 only wraps SummaryPanelContent in SummaryThemeR350 and passes every
 * argument through unchanged. Two plain helpers sit beside the composables: one turns a provider
 * string into a display name and one turns a metric into text according to its format. The card
 * and the table both call these helpers, so a change to either one shows up in both places. The en
 * flag chooses English or Portuguese wording throughout.
 */
package br.com.calvizo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Passes all arguments to SummaryPanelContent inside SummaryThemeR350; by default, reports are
 * allowed, the shortcut scope key is "summary" and the shortcut is visible.
 */
@Composable
fun SummaryPanelR344(
    report: SummaryReportR344,
    kind: SummaryPeriodR344,
    anchor: LocalDate,
    onPeriodChanged: (SummaryPeriodR344, LocalDate) -> Unit,
    provider: String?,
    onProviderChanged: (String?) -> Unit,
    onReport: (SummaryReportR344) -> Unit,
    onDocumentAction: ((SummaryReportR344, DriverDocumentActionR361) -> Unit)? = null,
    reportAllowed: Boolean = true,
    shortcutScopeKey: String = "summary",
    shortcutVisible: Boolean = true
) = SummaryThemeR350 {
    SummaryPanelContent(anchor = anchor, report = report, kind = kind, reportAllowed = reportAllowed, onDocumentAction = onDocumentAction, onReport = onReport, shortcutScopeKey = shortcutScopeKey, shortcutVisible = shortcutVisible, onPeriodChanged = onPeriodChanged, provider = provider, onProviderChanged = onProviderChanged)
}

/**
 * A null provider means no filter is set and yields "All apps". Any string not listed falls
 * through to "Other recorded app", so a new source shows a generic name until it is added here.
 */
fun summaryProviderR344(provider: String?, en: Boolean): String = when (provider) {
    null -> if (en) "All apps" else "Todos os apps"
    "com.ubercab.driver" -> "Uber"
    "manual" -> "Manual"
    "drivemax.private" -> if (en) "Private" else "Particular"
    "unknown" -> if (en) "Source not recorded" else "Origem não informada"
    "com.app99.driver" -> "99"
    else -> if (en) "Other recorded app" else "Outro app registrado"
}

fun summaryMetricTextR344(metric: SummaryMetricR344, en: Boolean): String {
    // A null, infinite or NaN value gives the "Not recorded" text before the format is looked at.
    val value = metric.value ?: return if (en) "Not recorded" else "Não informado"
    if (value.isInfinite() || value.isNaN()) return if (en) "Not recorded" else "Não informado"
    return when (metric.format) {
        // The sign is written as a separate "−" character in front of the money text for the
        // absolute value, so -12.5 shows the minus followed by the formatted 12.5.
        SummaryMetricFormatR344.CURRENCY -> "${if (value < 0) "−" else ""}${NumericInputFormatsR335.money(abs(value), en)}"
        SummaryMetricFormatR344.DISTANCE -> "${NumericInputFormatsR335.decimal(value, en)} km"
        SummaryMetricFormatR344.COUNT -> DecisionHistoryRules.number(value)
        SummaryMetricFormatR344.PERCENT -> "${DecisionHistoryRules.number(value)}%"
        SummaryMetricFormatR344.DURATION -> {
            // The value is read as hours and turned into whole minutes. For example, 1.5 becomes
            // 90 minutes and is shown as "01:30 Hr", and -0.25 shows as "−00:15 Hr". Hour counts
            // above 99 are simply printed with more digits.
            val raw = abs(value) * 60.0
            // roundToLong throws on NaN, so that case is rejected first. A minute count at or
            // above Long.MAX_VALUE is reported as unrecorded rather than rounded.
            if (raw.isInfinite() || raw.isNaN() || raw >= Long.MAX_VALUE.toDouble()) {
                if (en) "Not recorded" else "Não informado"
            } else {
                val total = raw.roundToLong()
                "${if (value < 0) "−" else ""}${(total / 60).toString().padStart(2, '0')}:${(total % 60).toString().padStart(2, '0')} Hr"
            }
        }
    }
}

@Composable
fun SummaryMetricCardR344(metric: SummaryMetricR344, en: Boolean, modifier: Modifier = Modifier, hero: Boolean = false) {
    val theme = MaterialTheme.colorScheme
    val clean = theme.background.luminance() >= 0.30f
    val aluminium = LocalAluminiumMode.current
    val edge = if (aluminium.enabled) {
        AluminiumVisual.metal(aluminium.dark, aluminium.palette).edge
    } else theme.outlineVariant
    // Four metric ids get short fixed labels. All other ids take their label from
    // UiPresentationR349.metricLabel, which receives the metric title as well.
    val label = when (metric.id) {
        "revenue_per_km" -> if (en) "Earned/km" else "Ganho/km"
        "journey_km" -> if (en) "Driven" else "Rodado"
        "received_count" -> if (en) "Rides" else "Corridas"
        "journey_hours" -> if (en) "Time" else "Tempo"
        else -> UiPresentationR349.metricLabel(metric.id, metric.title, en)
    }
    // A duration is unavailable too when its minute count does not fit in a Long
    val unavailable = metric.value.let { value ->
        value == null || value.isInfinite() || value.isNaN() || (metric.format == SummaryMetricFormatR344.DURATION && (abs(value) * 60.0).let { it.isInfinite() || it.isNaN() || it >= Long.MAX_VALUE.toDouble() })
    }
    // Only currency values are coloured by their sign; every other format uses the plain onSurface
    // colour.
    val valueColor = if (metric.format == SummaryMetricFormatR344.CURRENCY) signedValueColorR344(metric.value) else theme.onSurface
    Surface(
        modifier = modifier.fillMaxWidth().heightIn(min = 90.dp).testTag("summary-metric-${metric.id}").drawBehind {
            // The rounded rectangle is shifted 2dp down behind the surface, so only a thin strip
            // of the edge colour shows below the card.
            drawRoundRect(edge, topLeft = Offset(0f, 2.dp.toPx()), cornerRadius = CornerRadius(20.dp.toPx()))
        },
        shape = RoundedCornerShape(20.dp),
        color = theme.surface,
        border = BorderStroke(1.dp, theme.outlineVariant)
    ) {
        // The aluminium plate modifier is added only in aluminium mode; otherwise an empty
        // Modifier keeps the chain unchanged.
        Box(modifier = Modifier.then(if (aluminium.enabled) Modifier.aluminiumPlate(aluminium.dark, 20f, palette = aluminium.palette) else Modifier).padding(14.dp), contentAlignment = Alignment.TopStart) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 26.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    CompactLabelR349(
                        label = label,
                        modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth().padding(end = 24.dp),
                        fullLabel = metric.title,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = theme.onSurface
                    )
                }
                // An unavailable metric shows "No data" here, so the card never displays the "Not
                // recorded" fallback from summaryMetricTextR344.
                ReadableAmountR349(
                    value = if (unavailable) (if (en) "No data" else "Sem dados") else summaryMetricTextR344(metric, en),
                    modifier = Modifier.testTag("summary-value-${metric.id}"),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = valueColor
                )
            }
            // The negative offset moves the help button up and to the right, partly past the 14dp
            // padding corner.
            SummaryHelpR350(metric, en, Modifier.align(Alignment.TopEnd).offset(8.dp, (-10).dp))
        }
    }
}

@Composable
internal fun SummaryMetricGridR344(metrics: List<SummaryMetricR344>, en: Boolean) {
    // The grid asks for each card by index, so the cards appear in the same order as the metrics
    // list.
    SummaryGridR350(metrics.size) { index -> SummaryMetricCardR344(metrics[index], en) }
}

@Composable
internal fun SummaryBreakdownTableR344(rows: List<SummaryBreakdownR344>, en: Boolean, dates: Boolean) {
    // An empty list shows a single message and returns before the column is built.
    if (rows.isEmpty()) { Text(if (en) "No records in this period." else "Sem registros no período.", style = MaterialTheme.typography.bodySmall); return }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rows.forEach { row ->
            HorizontalDivider()
            // The prefix appears only when dates is true and the row has a day. It is formatted as
            // day/month/year followed by " · ".
            val prefix = if (dates) row.day?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))?.let { "$it · " } ?: "" else ""
            // The table shows the Uber package as "UBER", unlike the "Uber" name that
            // summaryProviderR344 returns.
            Text("$prefix${if (row.provider == "com.ubercab.driver") "UBER" else summaryProviderR344(row.provider, en)}", modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 8.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            // The count comes before the received amount. A metric missing from the row is
            // dropped, so the grid holds between zero and two items.
            val primaryMetrics = listOf("received_count", "received").mapNotNull { id -> row.metrics.firstOrNull { it.id == id } }
            SummaryGridR350(primaryMetrics.size) { index ->
                val metric = primaryMetrics[index]
                Box {
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        CompactLabelR349(UiPresentationR349.metricLabel(metric.id, metric.title, en), Modifier.fillMaxWidth().padding(end = 24.dp), metric.title)
                        SignedValueR344(metric.value, summaryMetricTextR344(metric, en))
                    }
                    // The key combines day, provider and metric id so that help entries stay
                    // distinct across rows; a row with no day contributes "null" to the key.
                    SummaryHelpR350(metric, en, Modifier.align(Alignment.TopEnd).offset(8.dp, (-10).dp), "${row.day}-${row.provider}-${metric.id}")
                }
            }
        }
    }
}
