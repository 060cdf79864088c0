/*
 * Draws a workday profitability summary card and, below it, an expandable breakdown with one card
 * per day of the report. The card builds one shared WorkdayMetricContext and asks
 * WorkdayMetricDetails for each metric, and ReportMetricBox shows each result as a tappable tile.
 * Each tile keeps its own dialog mode: tapping the tile opens the value view, and the info icon
 * opens the calculation view. WorkdayMetricDialog shows the calculation help for five seconds,
 * then shows a reminder until the user asks to replay it.
 */
package br.com.calvizo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun WorkdayProfitabilityCard(report: WorkdayPeriodReport, range: FinancialPeriodRange? = null) {
    // Any language value other than "en" falls back to the Portuguese strings and the day-first
    // date pattern.
    val en = LocalAppLanguage.current == "en"
    val t = WorkdayReportPresentation.fields(report.total, en, report.zone)
    val dateFormatter = DateTimeFormatter.ofPattern(if (en) "yyyy-MM-dd" else "dd/MM/yyyy")
    // With no range there is no period label. A one-day range shows a single date, and a longer
    // range shows "start – end" joined by an en dash.
    val currentPeriodLabel = range?.let {
        if (it.start == it.endInclusive) it.start.format(dateFormatter) else "${it.start.format(dateFormatter)} – ${it.endInclusive.format(dateFormatter)}"
    }
    AluminiumCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(localized(en, "Jornada e resultado", "Workday and result"), style = MaterialTheme.typography.titleMedium)
            val total = report.total
            // Built once and passed to every metric box, so all tiles use the same fields, period
            // label and status flags.
            val metricContext = WorkdayMetricContext(
                t,
                false,
                currentPeriodLabel,
                total.openPeriods,
                total.missingJournal,
                total.unknownCosts
            )
            // Índices das métricas exibidas no resumo, em pares por linha
            listOf(0, 2, 3, 7, 8, 9, 10, 11, 12, 13).chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The ten indices are split into five rows of two, and weight 1f gives both
                    // tiles in a row equal width.
                    row.forEach { k ->
                        ReportMetricBox(
                            WorkdayMetricDetails.describe(k, metricContext, en),
                            Modifier.weight(1f)
                        )
                    }
                }
            }

            // The two notes are independent, so both can appear together.
            if (report.total.openPeriods > 0) Text(localized(en, "Jornada em aberto · valores parciais", "Open work period · partial values"), style = MaterialTheme.typography.bodySmall)
            if (report.total.missingJournal) Text(localized(en, "Complete os dados da Jornada", "Complete Workday details"), style = MaterialTheme.typography.bodySmall)
        }
    }

    // Both language variants are passed here, and LearnMoreBox picks between them itself.
    LearnMoreBox("Detalhamento por data", "Details by date") {
        report.days.forEach { day ->
            AluminiumCard(Modifier.fillMaxWidth()) {
                // Each day card gets the same date formatter as the period label, so dates use one
                // pattern.
                WorkdayDayContent(day, en, report, dateFormatter)
            }
        }
        // Shown in place of day cards when the report has no days.
        if (report.days.isEmpty()) Text(localized(en, "Nenhuma atividade no período.", "No activity in this period."))
    }
}

@Composable
private fun ReportMetricBox(detail: WorkdayMetricDetail, modifier: Modifier) {
    // Keyed on title and period label, so if this slot shows a different metric, any open dialog
    // resets to closed.
    var dialogMode by remember(detail.title, detail.periodLabel) { mutableStateOf<WorkdayMetricDialogMode?>(null) }
    val en = LocalAppLanguage.current == "en"
    val boxDescription = if (en) "Enlarge value" else "Ampliar valor"
    // Tapping the tile opens the value view. The nested info button takes its own click and opens
    // the calculation view instead.
    Surface(
        modifier = modifier
            .heightIn(min = 82.dp)
            .clickable(
                role = Role.Button,
                onClickLabel = boxDescription,
                onClick = { dialogMode = WorkdayMetricDialogMode.VALUE }
            ),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(
            Modifier.padding(9.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    AutomaticCalculationLabel(detail.title, MaterialTheme.typography.labelMedium)
                }
                IconButton(
                    onClick = { dialogMode = WorkdayMetricDialogMode.CALCULATION },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(
                        Icons.Outlined.Info,
                        contentDescription = if (en) "View automatic calculation: ${detail.title}" else "Ver cálculo automático: ${detail.title}"
                    )
                }
            }
            DisplayAmountLine(detail.value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
    }
    // The dialog is only composed while a mode is set, and closing it clears the mode.
    dialogMode?.let { mode ->
        WorkdayMetricDialog(
            detail = detail,
            mode = mode,
            onClose = { dialogMode = null }
        )
    }
}

@Composable
private fun WorkdayMetricDialog(
    detail: WorkdayMetricDetail,
    mode: WorkdayMetricDialogMode,
    onClose: () -> Unit
) {
    val en = LocalAppLanguage.current == "en"
    // Both states are keyed on title and mode, so switching views starts with the help visible and
    // the replay counter at zero.
    var visibleState by remember(detail.title, mode) { mutableStateOf(true) }
    var playbackToken by remember(detail.title, mode) { mutableIntStateOf(0) }
    val calculationScrollState = rememberScrollState()

    // The effect restarts whenever mode or playbackToken changes, which cancels any pending delay.
    // For example, pressing replay after three seconds shows the help for a fresh five seconds. In
    // VALUE mode the effect does nothing.
    LaunchedEffect(mode, playbackToken) {
        if (mode == WorkdayMetricDialogMode.CALCULATION) {
            visibleState = true
            // Scrolls back to the top so a replay starts at the beginning of the help text.
            calculationScrollState.scrollTo(0)
            delay(5_000)
            visibleState = false
        }
    }

    // Tapping outside or pressing back calls the same onClose as the Close button.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(detail.title) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(calculationScrollState),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The value is repeated in a larger style, with wrapping so long amounts still fit
                // the dialog width.
                Text(
                    text = detail.value,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth(),
                    softWrap = true
                )
                // Only shown when the card was given a range.
                detail.periodLabel?.let { period ->
                    Text(
                        text = if (en) "Period: $period" else "Período: $period",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                if (mode == WorkdayMetricDialogMode.VALUE) {
                    Text(detail.summary)
                } else {
                    Text(
                        if (visibleState) {
                            detail.calculationHelp
                        } else {
                            if (en) "Read the calculation again whenever you need it." else "Consulte novamente o cálculo quando precisar."
                        }
                    )
                    // Incrementing the token is the only way to restart the timer while the dialog
                    // stays in calculation mode.
                    TextButton(onClick = { playbackToken += 1 }) {
                        Text(if (en) "Show calculation again" else "Ver cálculo novamente")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) {
                Text(if (en) "Close" else "Fechar")
            }
        }
    )
}

@Composable
private fun WorkdayDayContent(day: WorkdayProfitabilityRow, en: Boolean, report: WorkdayPeriodReport, dateFormatter: DateTimeFormatter) {
}
