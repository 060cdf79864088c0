/*
 * Renders a period summary screen in Compose from a prebuilt report: a header with the app filter
 * badge and period caption, a Day/Month/Year switcher, a top metrics grid, and an optional details
 * block. State stays local in remembered flags and an editable date text, so the dialog, details
 * and collapsible sections open and close without touching the caller. Changes of period, date or
 * app go out through callbacks, and the caller must return a new report and anchor. Export runs
 * either from floating shortcuts or from the filters dialog, and the shortcuts are gated by the
 * reportAllowed flag plus a parseable date text. SummarySectionR344 is the collapsible wrapper
 * used for the performance and offers blocks.
 */
package br.com.calvizo.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Painel de resumo do período com métricas, detalhes e atalhos de exportação.
 */
@Suppress("LongMethod")
@Composable
internal fun SummaryPanelContent(report: SummaryReportR344, kind: SummaryPeriodR344, reportAllowed: Boolean, onDocumentAction: ((SummaryReportR344, DriverDocumentActionR361) -> Unit)? = null, onReport: (SummaryReportR344) -> Unit, shortcutScopeKey: String, shortcutVisible: Boolean, anchor: LocalDate, onPeriodChanged: (SummaryPeriodR344, LocalDate) -> Unit, provider: String?, onProviderChanged: (String) -> Unit) {
    // True only when LocalAppLanguage is exactly "en". It is passed as the language switch to
    // every pick, grid, chart and table call below.
    val en = LocalAppLanguage.current == "en"
    // Read for its enabled, dark and palette values, which decide whether the period buttons get
    // the aluminium plate styling.
    val mode = LocalAluminiumMode.current
    // Keyed on anchor, so a new anchor from the caller resets the field to the formatted anchor
    // and discards unapplied edits. The dd/MM/yyyy pattern zero-pads, so day 5 of month 3 shows as
    // "05/03/" followed by the year.
    var dateText by remember(anchor) { mutableStateOf(anchor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))) }
    // These flags are remembered without keys, so they survive recomposition and anchor changes.
    // Only performanceOpen and eventsOpen start expanded.
    var providersOpen by remember { mutableStateOf(false) }
    var performanceOpen by remember { mutableStateOf(true) }
    var eventsOpen by remember { mutableStateOf(true) }
    var dailyOpen by remember { mutableStateOf(false) }
    var filtersOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    // Drops the last primary id. With four ids, the top grid gets the first three plus the
    // placeholder Adjustment card, and the metric with the fourth id, if present, appears in the
    // "Offers and rides" grid, because that grid shows every id not in this list.
    val primary = SummaryVisualR350.primaryIds.dropLast(1)
    // associateBy keeps the last metric for a repeated id. A primary id with no metric is skipped
    // later by mapNotNull, so the top grid can shrink.
    val metricsById = report.metrics.associateBy { it.id }
    // This exhaustive when over the enum gives the caption a date part whose precision matches the
    // period: full date, month/year, or year only.
    val caption = when (kind) {
        SummaryPeriodR344.DAY -> anchor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + pick(en, " · resultados do dia", " · day results")
        SummaryPeriodR344.MONTH -> anchor.format(DateTimeFormatter.ofPattern("MM/yyyy")) + pick(en, " · resultados do mês", " · month results")
        SummaryPeriodR344.YEAR -> anchor.year.toString() + pick(en, " · resultados do ano", " · year results")
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cabeçalho: título, aplicativo atual e legenda do período.
        Column(Modifier.padding(bottom = 3.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    pick(en, "Resumo", "Summary"),
                    modifier = Modifier
                        .weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // This local shadows the provider parameter. The badge reflects the report's own
                // provider, while the dialog's app button at 331 shows the parameter.
                val provider = report.provider
                // A null provider means no app filter. The two package names get fixed short
                // labels, and any other value is labelled by summaryProviderR344.
                val providerLabel = when (provider) {
                    null -> pick(en, "Todos", "All")
                    "com.ubercab.driver" -> "UBER"
                    "com.app99.driver" -> "99"
                    else -> summaryProviderR344(report.provider, en)
                }
                // O distintivo mostra o aplicativo atual e abre os filtros.
                Text(
                    providerLabel,
                    modifier = Modifier
                        .testTag("summary-provider-badge")
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(
                            onClickLabel = pick(en, "Filtrar aplicativo", "Filter app"),
                        ) { filtersOpen = true }
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // A legenda do período também abre os filtros.
            Text(
                caption,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClickLabel = pick(en, "Filtros e detalhes", "Filters and details"),
                    ) { filtersOpen = true }
                    .semantics {
                        // This description replaces the plain caption for screen readers and tells
                        // them that tapping opens the filters.
                        contentDescription = "$caption. " + pick(
                            en,
                            "Toque para data, aplicativo e detalhes.",
                            "Tap for date, app and details.",
                        )
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Seletor de período: um botão por período, destacando o atual.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Buttons follow the enum declaration order. A click keeps the current anchor and
            // changes only the period.
            for (period in SummaryPeriodR344.entries) {
                // The selected state drives the plate's primary look, the container and content
                // colors, and the border color.
                val selected = kind == period
                OutlinedButton(
                    onClick = { onPeriodChanged(period, anchor) },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .then(
                            if (mode.enabled) {
                                // With the aluminium mode on, the plate draws the background,
                                // which is why the container color at 164 becomes transparent.
                                Modifier.aluminiumPlate(
                                    dark = mode.dark,
                                    radius = 12f,
                                    palette = mode.palette,
                                    primary = selected,
                                )
                            } else {
                                Modifier
                            },
                        ),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (mode.enabled) {
                            Color.Transparent
                        } else if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.surface
                        },
                        contentColor = if (selected && mode.enabled) {
                            Color.White
                        } else if (selected) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                    ),
                    border = BorderStroke(
                        1.dp,
                        if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    ),
                    contentPadding = PaddingValues(6.dp),
                ) {
                    Text(
                        when (period) {
                            SummaryPeriodR344.DAY -> pick(en, "Dia", "Day")
                            SummaryPeriodR344.MONTH -> pick(en, "Mês", "Month")
                            SummaryPeriodR344.YEAR -> pick(en, "Ano", "Year")
                        },
                        maxLines = 1,
                    )
                }
            }
        }
        // Cartão de Ajuste sem valor: não há fonte definida para ele.
        SummaryMetricGridR344(primary.mapNotNull(metricsById::get) + SummaryMetricR344(
            id = "adjustment_unavailable",
            group = "presentation",
            title = pick(en, "Ajuste", "Adjustment"),
            value = null,
            format = SummaryMetricFormatR344.CURRENCY,
            help = pick(
                en,
                "O exemplo visual não define uma fonte ou fórmula para Ajuste. Nenhum valor foi criado ou descontado. Consulte Recebido por hora e os demais indicadores em Detalhes do período.",
                "The visual example defines no source or formula for Adjustment. No amount was created or deducted. See Received per hour and the other metrics under Period details.",
            ),
        ), en)
        // Detalhes do período aparecem somente depois de abertos pelo atalho.
        if (detailsOpen) {
            TextButton(onClick = { detailsOpen = false }) {
                Text(pick(en, "Voltar ao início", "Back to start"))
            }
            // Desempenho e Ofertas/Corridas são recolhíveis e começam abertos.
            SummarySectionR344(
                title = pick(en, "Desempenho", "Performance"),
                expanded = performanceOpen,
                onToggle = { performanceOpen = !performanceOpen },
            ) {
                // The chart receives the same shortened primary list used by the top grid.
                SummaryPerformanceChartR360(report, en, primary)
            }
            SummarySectionR344(
                title = pick(en, "Ofertas e corridas", "Offers and rides"),
                expanded = eventsOpen,
                onToggle = { eventsOpen = !eventsOpen },
            ) {
                // This grid shows every metric left out of the top grid, in report order.
                SummaryMetricGridR344(report.metrics.filterNot { it.id in primary }, en)
            }
            Text(
                pick(en, "Por aplicativo", "By app"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Shows per-app rows with the flag false. The daily table at 241 uses the per-day rows
            // with the flag true.
            SummaryBreakdownTableR344(report.providerRows, en, false)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { dailyOpen = !dailyOpen }, modifier = Modifier.weight(1f)) {
                    Text(if (dailyOpen) pick(en, "Recolher resumo por dia", "Collapse daily summary") else pick(en, "Ver resumo por dia", "View daily summary"))
                }
                // This CSV button calls onReport directly. Its enabled state depends only on the
                // date text parsing and ignores reportAllowed and onDocumentAction.
                TextButton(onClick = { onReport(report) }, enabled = DecisionHistoryRules.parseDay(dateText) != null) { Text(pick(en, "CSV", "CSV")) }
            }
            if (dailyOpen) {
                SummaryBreakdownTableR344(report.dayProviderRows, en, true)
            }
            Text(
                pick(en, "Recebido confirmado pelo motorista; custo e lucro são estimativas.", "Receipts confirmed by the driver; cost and profit are estimates."),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Computed on every recomposition, so editing the dialog's date into an unparseable value
    // disables the print, CSV and Excel shortcuts right away, even before Apply date is pressed.
    val canReport = reportAllowed && DecisionHistoryRules.parseDay(dateText) != null

    // Exporta pelo canal de documentos quando existir; senão usa o relatório simples.
    fun export(action: DriverDocumentActionR361) {
        if (canReport) {
            if (onDocumentAction != null) {
                onDocumentAction(report, action)
            } else {
                onReport(report)
            }
        }
    }

    // The list is rebuilt on each recomposition. Only the three export entries carry enabled =
    // canReport, and Filters and Details are always usable.
    val shortcuts = listOf(
        PageShortcutActionR361(
            id = "filters",
            title = pick(en, "Filtros", "Filters"),
            icon = Icons.Outlined.FilterList,
            onClick = { filtersOpen = true },
        ),
        PageShortcutActionR361(
            id = "details",
            title = pick(en, "Detalhes", "Details"),
            icon = Icons.Outlined.Assessment,
            onClick = { detailsOpen = true },
        ),
        PageShortcutActionR361(
            id = "print",
            title = pick(en, "Imprimir / PDF", "Print / PDF"),
            icon = Icons.Outlined.Print,
            enabled = canReport,
            onClick = { export(DriverDocumentActionR361.PRINT) },
        ),
        PageShortcutActionR361(
            id = "csv",
            title = pick(en, "Salvar CSV", "Save CSV"),
            icon = Icons.Outlined.Download,
            enabled = canReport,
            onClick = { export(DriverDocumentActionR361.CSV) },
        ),
        PageShortcutActionR361(
            id = "excel",
            title = pick(en, "Salvar Excel", "Save Excel"),
            icon = Icons.Outlined.TableChart,
            enabled = canReport,
            onClick = { export(DriverDocumentActionR361.EXCEL) },
        ),
    )
    // The scope key from the caller is passed straight through as scopeKey.
    PageShortcutR361(
        actions = shortcuts,
        label = pick(en, "Atalhos do Resumo", "Summary shortcuts"),
        scopeKey = shortcutScopeKey,
        // Os atalhos ficam ocultos enquanto a folha de filtros está aberta.
        visible = shortcutVisible && !filtersOpen,
    )

    // Dismissing the dialog and pressing Back only close it. Date edits stay in dateText until
    // Apply date is pressed or the anchor changes.
    if (filtersOpen) {
        AlertDialog(
            onDismissRequest = { filtersOpen = false },
            confirmButton = {
                OutlinedButton(
                    onClick = { filtersOpen = false },
                    modifier = Modifier.requiredHeight(32.dp),
                ) { Text(pick(en, "Voltar", "Back")) }
            },
            title = { Text(pick(en, "Filtros", "Filters")) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Edits change only the local text. Nothing reaches the caller until Apply
                    // date.
                    OutlinedTextField(
                        value = dateText,
                        onValueChange = { dateText = it },
                        label = { Text(pick(en, "Dia", "Date")) },
                        singleLine = true,
                    )
                    // Parses the text once for enabled and again on click. A valid date keeps the
                    // current period, and the resulting anchor change resets dateText through the
                    // remember key at 62.
                    OutlinedButton(
                        onClick = { DecisionHistoryRules.parseDay(dateText)?.let { onPeriodChanged(kind, it) } },
                        enabled = DecisionHistoryRules.parseDay(dateText) != null,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(pick(en, "Aplicar data", "Apply date")) }
                    // Toggles the inline list of apps. The label uses the provider parameter, with
                    // null shown as All.
                    OutlinedButton(
                        onClick = { providersOpen = !providersOpen },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (provider == null) pick(en, "Todos", "All") else summaryProviderR344(provider, en)) }
                    // Each option sends its package name to the caller and then closes the list.
                    // The dialog itself stays open.
                    if (providersOpen) {
                        TextButton(onClick = {
                            onProviderChanged("com.ubercab.driver")
                            providersOpen = false
                        }) { Text("UBER") }
                        TextButton(onClick = {
                            onProviderChanged("com.app99.driver")
                            providersOpen = false
                        }) { Text("99") }
                    }
                    // One click opens the details block and closes the dialog, which also brings
                    // the shortcuts back when shortcutVisible is true.
                    TextButton(
                        onClick = {
                            detailsOpen = true
                            filtersOpen = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(pick(en, "Detalhes do período", "Period details")) }
                    // Calls onReport whether or not canReport holds.
                    TextButton(
                        onClick = { onReport(report) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(pick(en, "Relatório", "Report")) }
                }
            },
        )
    }

}

/**
 * A collapsible section: a full-width header button that calls onToggle, and content that animates
 * in and out. The open state belongs to the caller and arrives through expanded.
 */
@Composable
fun SummarySectionR344(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The whole header row is the toggle target. Its semantics label is the title alone, with
        // no expanded or collapsed wording.
        TextButton(
            onClick = onToggle,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = title },
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The arrow points up when expanded and down when collapsed. It has a null
                // description, so it is decorative for accessibility.
                Icon(
                    imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                )
            }
        }
        // Content fades and expands on open and shrinks on close. After the exit animation,
        // AnimatedVisibility drops the content from composition, so state remembered inside the
        // content is lost.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // Content goes inside this Column so the caller's children are spaced 10dp apart and
            // run full width.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                content()
            }
        }
    }
}
