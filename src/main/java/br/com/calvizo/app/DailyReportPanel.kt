/*
 * Shows a DailyReportSummary for one day as a Compose card and builds the same figures as plain
 * text lines for printing. DailyReportPanel builds those lines once per report, date and zone. It
 * shows them in a preview dialog whose print button passes the list to an optional callback. The
 * card and the print lines both change their wording on acceptedOffersBasis. Both show a dash for
 * cost and net whenever unconfirmedCosts is not zero, and DailyReportValue checks for that dash to
 * choose how its label is styled.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun DailyReportPanel(
    report: DailyReportSummary,
    date: LocalDate,
    zone: ZoneId,
    onPrintRequested: ((List<String>) -> Unit)? = null
) {
    // Keyed on report, date and zone, so a new input resets the preview flag to false and closes
    // an open dialog.
    var preview by remember(report, date, zone) { mutableStateOf(false) }
    // Cached under the same keys as the preview flag, so the dialog shows exactly the list that
    // the print button hands to the callback.
    val lines = remember(report, date, zone) { dailyReportPrintLines(report, date, zone) }
    Text("Relatório diário", style = MaterialTheme.typography.headlineSmall)
    Text(date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), style = MaterialTheme.typography.bodySmall)
    AluminiumCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Resumo do dia", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            FinancialHistoryScopeRules.message(report.historyPartial, report.historyUnknownDates)?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
            }
            BoxWithConstraints {
                // Under 360dp the three counters stack at full width; wider, they share one row
                // with equal weights.
                if (maxWidth < 360.dp) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        DailyReportCounter("Aceitas", report.accepted, Modifier.fillMaxWidth())
                        DailyReportCounter("Concluídas", report.completed, Modifier.fillMaxWidth())
                        DailyReportCounter("Pendentes", report.pending, Modifier.fillMaxWidth())
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DailyReportCounter("Aceitas", report.accepted, Modifier.weight(1f))
                        DailyReportCounter("Concluídas", report.completed, Modifier.weight(1f))
                        DailyReportCounter("Pendentes", report.pending, Modifier.weight(1f))
                    }
                }
            }
            if (report.acceptedOffersBasis) Text("Pendentes: ofertas não aceitas.", style = MaterialTheme.typography.bodySmall)
            // The first true branch wins. With acceptedOffersBasis true and incompleteAccepted =
            // 2, the label is "VALOR DIÁRIO PARCIAL". With acceptedOffersBasis false, the label is
            // the completed-rides one whatever the incomplete count.
            AutomaticCalculationLabel(
                when {
                    !report.acceptedOffersBasis -> "VALOR DAS CORRIDAS CONCLUÍDAS"
                    report.incompleteAccepted > 0 -> "VALOR DIÁRIO PARCIAL"
                    else -> "VALOR DIÁRIO · ACEITAS"
                },
                style = MaterialTheme.typography.labelMedium
            )
            if (report.incompleteAccepted > 0) {
                Text(
                    "${report.incompleteAccepted} aceite(s) sem valores disponíveis.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (report.unknownAcceptanceDates > 0) {
                Text(
                    "${report.unknownAcceptanceDates} aceite(s) sem data comprovada, fora dos totais por dia.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            DisplayAmountLine(
                value = DisplayAmounts.money(report.gross),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold
            )
            // Any nonzero unconfirmedCosts blanks the cost with the em dash, and DailyReportValue
            // keys its label style off that exact character.
            DailyReportValue("Custo estimado", if (report.unconfirmedCosts == 0) DisplayAmounts.money(report.cost) else "—")
            // Net is gross minus cost and uses the same guard as cost, so a partial cost never
            // produces a net figure.
            DailyReportValue(
                "Líquido estimado",
                if (report.unconfirmedCosts == 0) DisplayAmounts.money(report.gross - report.cost) else "—"
            )
            if (report.unconfirmedCosts != 0) Text(
                "${report.unconfirmedCosts} registro(s) sem custo confirmado. Custo e líquido totais indisponíveis.",
                style = MaterialTheme.typography.bodySmall
            )
            DailyReportValue(if (report.acceptedOffersBasis) "Km das aceitas" else "Km totais informados", DisplayAmounts.distance(report.km))
            // %.0f with the pt-BR locale rounds the minutes to a whole number, so 42.6 prints as
            // "43 min".
            DailyReportValue(if (report.acceptedOffersBasis) "Tempo das aceitas" else "Tempo total informado", String.format(Locale.forLanguageTag("pt-BR"), "%.0f min", report.minutes))
            report.workdayKm?.let { DailyReportValue("Km da jornada", DisplayAmounts.distance(it, 2)) }
            // Integer division drops partial minutes and hours. For example, 5_430_000 ms gives 90
            // minutes, shown as "1h30m", and the padStart turns 62 minutes into "1h02m".
            report.workdayMillis?.let { millis ->
                val minutes = millis / 60_000
                DailyReportValue(
                    "Tempo de trabalho",
                    "${minutes / 60}h${(minutes % 60).toString().padStart(2, '0')}m"
                )
            }
            // The guard tests km rather than perKm, so perKm is shown only when the distance is
            // positive.
            DailyReportValue(
                "Repasse por quilômetro",
                if (report.km > 0.0) "${DisplayAmounts.money(report.perKm)}/Km" else "—"
            )
            // Likewise, perHour appears only when minutes is positive; zero or negative minutes
            // show the dash.
            DailyReportValue(
                "Repasse por hora",
                if (report.minutes > 0.0) "${DisplayAmounts.money(report.perHour)}/h" else "—"
            )
            if (!report.acceptedOffersBasis) {
                Text(
                    "Totais das viagens marcadas como concluídas. Informe os quilômetros e o tempo de cada viagem.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            LearnMoreBox("bases do relatório", "report bases") {
                DailyReportPanelLearnMore(report)
            }
            DriveMaxButton(
                onClick = { preview = true },
                modifier = Modifier.fillMaxWidth()
            ) { Text("VISUALIZAR PARA IMPRESSÃO") }
        }
    }
    // The dialog is composed only while preview is true. Dismissing it, closing it or printing all
    // set the flag back to false.
    if (preview) AlertDialog(
        onDismissRequest = { preview = false },
        title = { Text("Relatório para impressão") },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each line becomes its own Text inside a vertically scrolling column, so long
                // ride lists stay reachable in the dialog.
                lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onPrintRequested?.invoke(lines)
                    preview = false
                },
                enabled = onPrintRequested != null
            ) { Text("IMPRIMIR") }
        },
        dismissButton = { TextButton(onClick = { preview = false }) { Text("FECHAR") } }
    )
}

/**
 * Draws one labelled count on a surfaceVariant tile. The caller supplies the modifier, which is
 * either full width or a row weight.
 */
@Composable
private fun DailyReportCounter(label: String, count: Int, modifier: Modifier) {
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                "$count",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun DailyReportValue(label: String, value: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The em dash check is an exact string match. Real values get the automatic-calculation
        // label, and a dash gets a muted plain label. Any other placeholder text would be labelled
        // as a calculated value.
        if (value != "—") AutomaticCalculationLabel(label)
        else Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        DisplayAmountLine(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Returns the report as ordered strings, using the panel's guards and wording rules. It also adds
 * one figure line and one running-subtotal line for each ride row. Nothing here is composable, so
 * it can run outside Compose.
 */
fun dailyReportPrintLines(report: DailyReportSummary, date: LocalDate, zone: ZoneId): List<String> {
    // Despite the name, this is the Locale used for the minute formatting below.
    val fmt = Locale.forLanguageTag("pt-BR")
    val costKnown = report.unconfirmedCosts == 0
    return buildList {
        add("DRIVEMAX — RELATÓRIO DIÁRIO")
        // The zone is printed through ZoneId's string form, such as a region id or an offset.
        add(
            "Período: ${date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} · " +
                "Fuso: $zone"
        )
        add(
            if (report.acceptedOffersBasis) "Período das ofertas aceitas no dia"
            else "Filtro financeiro: corridas concluídas no dia"
        )
        // The scope message is nullable, and a null result adds no line.
        FinancialHistoryScopeRules.message(report.historyPartial, report.historyUnknownDates)?.let(::add)
        add("Aceitas: ${report.accepted} · Concluídas: ${report.completed} · Pendentes: ${report.pending}")
        // Only the label of the gross line depends on the basis; the amount is report.gross either
        // way.
        if (report.acceptedOffersBasis) {
            add("Valor diário das aceitas: ${DisplayAmounts.money(report.gross)}")
        } else {
            add("Valor concluído: ${DisplayAmounts.money(report.gross)}")
        }
        if (report.acceptedOffersBasis) add("Pendentes = ofertas não aceitas.")
        if (report.incompleteAccepted > 0) {
            add(
                "PARCIAL: ${report.incompleteAccepted} aceite(s) sem valores disponíveis."
            )
        }
        // The count of acceptances with unknown dates is reported but not added back into any
        // total.
        if (report.unknownAcceptanceDates > 0) {
            add(
                "PARCIAL: ${report.unknownAcceptanceDates} aceite(s) sem data de aceite " +
                    "comprovada; fora dos totais por dia."
            )
        }
        // costKnown mirrors the panel's unconfirmedCosts == 0 guard, so the print and screen
        // versions agree on when cost and net are blank.
        add("Custo estimado: ${if (costKnown) DisplayAmounts.money(report.cost) else "—"}")
        add("Líquido estimado: ${if (costKnown) DisplayAmounts.money(report.gross - report.cost) else "—"}")
        add(
            "Distância informada: ${DisplayAmounts.distance(report.km)} · " +
                "Duração informada: ${String.format(fmt, "%.0f min", report.minutes)}"
        )
        // Distance is formatted here with 2 passed to DisplayAmounts.distance, the same call the
        // panel makes for this figure.
        report.workdayKm?.let { add("Km da jornada: ${DisplayAmounts.distance(it, 2)}") }
        report.workdayMillis?.let { millis ->
            val minutes = millis / 60_000
            add("Tempo de trabalho: ${minutes / 60}h${(minutes % 60).toString().padStart(2, '0')}m")
        }
        // In print, the unconfirmed-cost note comes after the distance and workday lines, while on
        // screen it sits directly under cost and net.
        if (!costKnown) add(
            "PARCIAL: ${report.unconfirmedCosts} registro(s) sem custo confirmado; custo e líquido totais indisponíveis."
        )
        // Rows print in list order. The subtotal is read from each row as stored and is not summed
        // here, so its value depends entirely on how the rows were built.
        report.rows.forEach { row ->
            add(
                "Corrida ${row.number}: ${DisplayAmounts.money(row.ride.fare)} · " +
                    "${DisplayAmounts.distance(row.ride.totalKm)} · " +
                    String.format(fmt, "%.0f min", row.ride.totalMin)
            )
            add("Subtotal acumulado: ${DisplayAmounts.money(row.subtotal)}")
        }
        add("Custos e líquido são estimativas gravadas no evento. Perfil atual não recalcula registros anteriores.")
        add("Valores informados pelo motorista. Não é comprovante bancário ou fiscal.")
    }
}

/**
 * The bases behind the panel's figures, in the same words the print version closes with.
 */
@Composable
private fun DailyReportPanelLearnMore(report: DailyReportSummary) {
    // The accepted-basis wording joins two print-line phrases into one sentence, and the other two
    // Texts repeat the print closing lines word for word.
    Text(
        if (report.acceptedOffersBasis) "Período das ofertas aceitas no dia; pendentes são ofertas não aceitas."
        else "Filtro financeiro: corridas concluídas no dia.",
        style = MaterialTheme.typography.bodySmall
    )
    Text("Custos e líquido são estimativas gravadas no evento. Perfil atual não recalcula registros anteriores.", style = MaterialTheme.typography.bodySmall)
    Text("Valores informados pelo motorista. Não é comprovante bancário ou fiscal.", style = MaterialTheme.typography.bodySmall)
}
