/*
 * Shows a card with one user's locally recorded private trips. It reads the ledger entries once
 * per revision and user. It then shows the declared total and trip count, followed by a detail
 * block for each of the last 30 entries in reverse list order. A failed read shows a single error
 * line instead of the figures.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun PrivateTripHistoryPanel(userId: String?) {
    // A null or blank user renders nothing at all, and the ledger is never opened.
    if (userId.isNullOrBlank()) return
    val context = LocalContext.current
    // The revision is used only as a remember key, so the ledger is read again whenever it
    // changes.
    val revision = privateTripRevision(userId)
    val rows = remember(revision, userId) {
        // runCatching turns any exception from building or reading the ledger into null, and null
        // selects the error branch below.
        runCatching { PrivateTripLedger(context, userId).entries() }.getOrNull()
    }
    AluminiumCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Minhas viagens particulares", style = MaterialTheme.typography.titleMedium)
            if (rows == null) {
                Text("Não foi possível ler os registros locais.")
            } else {
                Text("Recebimentos declarados", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The sum covers every row, not only the 30 listed. For example, with 45 rows the
                // total includes all 45.
                DisplayAmountLine(
                    FinancialHistoryPresentation.money(rows.sumOf { it.amount }),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text("${rows.size} viagens", style = MaterialTheme.typography.bodyMedium)
                Text("Registros locais · valores declarados pelo motorista", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                rows.asReversed().take(30).forEach { entry ->
                    HorizontalDivider()
                    Text(FinancialHistoryPresentation.date(entry.confirmedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Text("Receita · viagem particular", style = MaterialTheme.typography.titleMedium)
                    DisplayAmountLine(FinancialHistoryPresentation.money(entry.amount), style = MaterialTheme.typography.headlineSmall)
                    Text("Despesas estimadas", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    // The expense figure is passed only when both cost and extras are present. For
                    // example, cost 12.5 and extras 2.0 give 14.5. If either one is null, null is
                    // passed to money.
                    DisplayAmountLine(
                        DisplayAmounts.money(entry.cost?.let { cost -> entry.extras?.let { extras -> cost + extras } }),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(entry.profit?.let(FinancialHistoryPresentation::resultLabel) ?: "Resultado não informado",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The error color is used only for a present, negative profit. For example, -3
                    // is shown in error color, while 0 or null uses onSurface.
                    DisplayAmountLine(
                        DisplayAmounts.money(entry.profit),
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (entry.profit != null && entry.profit < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    )
                    // Minutes are converted with toInt before formatting, and missing minutes fall
                    // back to the "not informed" text.
                    Text(
                        "${DisplayAmounts.distance(entry.km)} · ${entry.minutes?.let { NumericInputFormatsR335.minutesDisplay(it.toInt()) } ?: "Tempo não informado"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The cost reference month appears only when it is set.
                    entry.costReferenceMonth?.let { Text("Base de custos: $it · referência informada", style = MaterialTheme.typography.bodyMedium) }
                    // The return distance line appears only when a value exists, and
                    // returnDistanceEstimated picks its label.
                    entry.returnDistanceKm?.let { distance ->
                        Text(
                            "Retorno: ${FinancialHistoryPresentation.distance(distance)} · ${if (entry.returnDistanceEstimated) "estimativa igual à ida" else "distância informada"}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The return time line shows minutes with zero decimals, and
                    // returnTimeEstimated picks its label.
                    entry.returnDurationMinutes?.let { minutes ->
                        Text(
                            "Tempo de retorno: ${FinancialHistoryPresentation.number(minutes, 0)} minutos · ${if (entry.returnTimeEstimated) "estimativa igual à ida" else "tempo informado"}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // This uses the same limit of 30 as take(30) above, so the notice shows exactly
                // when rows were left out.
                if (rows.size > 30) {
                    Text("Exibindo os 30 registros mais recentes.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
