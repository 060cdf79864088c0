package br.com.calvizo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one statement metric: a card with a title row, a help marker, a detail line and an amount.
@Composable
private fun StatementMetricR374(label: String, detail: String, cents: Long?, sign: Double?, modifier: Modifier = Modifier, help: () -> Unit) {
    StatementCardR374(modifier, radius = 10f, depth = 3f) {
        Column(Modifier.padding(horizontal = 7.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, fontWeight = FontWeight.Bold, fontSize = 12.sp, softWrap = false, maxLines = 1)
                // The content description makes screen readers announce which metric the help is
                // for, not a bare "?". Because clickable comes before padding, the tap area
                // includes the 3dp gap.
                Text("?", modifier = Modifier.clickable(onClick = help).padding(start = 3.dp).semantics { contentDescription = "Ajuda: $label" }, fontSize = 12.sp)
            }
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, softWrap = false, maxLines = 1)
            // A null amount shows a dash instead of a formatted zero, so a missing value is not
            // read as nothing owed; sign is passed through as given.
            StatementMoneyR374(cents?.let(DisplayAmounts::moneyCents) ?: "—", sign, modifier = Modifier.fillMaxWidth(), preferred = 15f, textAlign = TextAlign.Start)
        }
    }
}
