/*
 * Draws one financial history entry as a card: date, description, category, a labelled headline
 * amount, cost and net rows, a distance and minutes line, and an optional block of details that
 * can be shown or hidden. All numbers and dates are formatted through FinancialHistoryPresentation
 * before they are drawn. DisplayAmountLine draws both the headline and each row's figure. The only
 * state is the card's expanded flag.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun FinancialHistoryCard(
    description: String,
    category: String,
    at: Long?,
    amount: Double?,
    cost: Double?,
    net: Double?,
    distance: Double?,
    minutes: Double?,
    details: String? = null,
    amountLabel: String = "Receita bruta",
) {
    // Keying remember on description and at resets the flag to collapsed whenever either value
    // changes, so new content in this slot does not start already expanded.
    var expanded by remember(description, at) { mutableStateOf(false) }
    AluminiumCard(Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                FinancialHistoryPresentation.date(at),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(description, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(category, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Text(amountLabel, style = MaterialTheme.typography.labelLarge)
            DisplayAmountLine(
                FinancialHistoryPresentation.money(amount),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            HorizontalDivider()
            // Cost is passed as it is. When it is null, the row shows a plain muted label.
            FinancialHistoryValue("Despesas · custo estimado", cost)
            // The row's label comes from net through resultLabel, so the wording can vary with the
            // value.
            FinancialHistoryValue(
                FinancialHistoryPresentation.resultLabel(net),
                net,
                negative = net?.let { it < 0.0 } == true,
            )
            Text(
                "${FinancialHistoryPresentation.distance(distance)} · ${FinancialHistoryPresentation.number(minutes, 0)} minutos",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // isNullOrBlank smart-casts details to a non-null String, which lets the Text below
            // take it directly. Null, empty or whitespace-only details hide both the toggle and
            // the text.
            if (!details.isNullOrBlank()) {
                // Zero content padding lines the button's label up with the card's other
                // left-aligned text.
                TextButton(onClick = { expanded = !expanded }, contentPadding = PaddingValues(0.dp)) {
                    FinancialHistoryCardButtonContent(expanded)
                }
                if (expanded) {
                    Text(details, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
private fun FinancialHistoryValue(
    label: String,
    value: Double?,
    negative: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.fillMaxWidth()) {
        // Only a present value gets AutomaticCalculationLabel. A null value falls back to a plain
        // label in onSurfaceVariant.
        if (value != null) {
            AutomaticCalculationLabel(label, style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // money also receives null when the value is missing, so the figure line is drawn in every
        // case.
        DisplayAmountLine(
            FinancialHistoryPresentation.money(value),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = if (negative) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
fun DisplayAmountLine(
    value: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleMedium,
    fontWeight: FontWeight? = null,
    color: Color = MaterialTheme.colorScheme.onSurface,
    automatic: Boolean = false,
) {
    // In the automatic branch, fillMaxWidth is added on top of the caller's modifier. The amount's
    // weight(1f) gives it the width left over after the 6 dp spacer and the badge, which keeps the
    // badge at the row's end.
    if (automatic) {
        Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AmountText(value, Modifier.weight(1f), style, fontWeight, color)
            Spacer(Modifier.width(6.dp))
            AutomaticCalculationBadge()
        }
    } else {
        // Without the badge, the caller's modifier goes straight to AmountText and is not widened.
        AmountText(value, modifier, style, fontWeight, color)
    }
}

/** The details toggle's label, naming what a tap does next. */
@Composable
private fun FinancialHistoryCardButtonContent(expanded: Boolean) {
    Text(if (expanded) "Ocultar detalhes" else "Ver detalhes", style = MaterialTheme.typography.labelLarge)
}
