/*
 * Draws a per-day bar chart for one metric of a summary report. Rows that have a day are grouped
 * and sorted by date, and each day's value for the first primary metric is summed across its rows.
 * Each bar is scaled against the largest positive day total. The report's own metric with the same
 * id is used to format each day's total.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter

/**
 * One horizontal bar per day for the first primary metric (received), summed over the day's apps;
 * bar lengths are relative to the best day. Days without a value are listed without a bar.
 */
@Composable
fun SummaryPerformanceChartR360(report: SummaryReportR344, en: Boolean, primary: List<String>) {
    // With no primary metric nothing is drawn, not even the empty-period text.
    val metricId = primary.firstOrNull() ?: return
    val days = report.dayProviderRows.filter { it.day != null }.groupBy { it.day!! }.toSortedMap().map { (day, rows) ->
        val values = rows.mapNotNull { row -> row.metrics.firstOrNull { it.id == metricId } }
        // A day gets null instead of a partial sum if no row carries the metric or any carried
        // value is null; for example, 40 and 60 give 100, but 40 and null give null.
        day to values.takeIf { it.isNotEmpty() && it.all { metric -> metric.value != null } }?.sumOf { it.value!! }
    }
    if (days.isEmpty()) {
        Text(if (en) "No days with records in this period." else "Nenhum dia com registros no período.", style = MaterialTheme.typography.bodySmall)
        return
    }
    // best is null when every total is null, zero or negative, and then no bars are drawn.
    val best = days.mapNotNull { it.second }.maxOrNull()?.takeIf { it > 0.0 }
    val sample = report.metrics.firstOrNull { it.id == metricId }
    Column(Modifier.fillMaxWidth().testTag("summary-performance-chart"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        days.forEach { (day, value) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(day.format(DateTimeFormatter.ofPattern("dd/MM")), Modifier.width(48.dp), style = MaterialTheme.typography.labelMedium)
                Box(Modifier.weight(1f)) {
                    // Bars are at least 2% wide, so a small value stays visible; for example, 1
                    // against a best of 200 gives 0.005, which is raised to 0.02.
                    if (value != null && best != null && value > 0.0) Box(
                        Modifier.fillMaxWidth((value / best).toFloat().coerceIn(0.02f, 1f)).height(14.dp)
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp))
                    )
                }
                // The report's metric is copied with the day's total as its value, so the text is
                // formatted as for that metric.
                Text(
                    if (value == null || sample == null) "—" else summaryMetricTextR344(sample.copy(value = value), en),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
