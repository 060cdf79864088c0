package br.com.calvizo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Agenda rows card: a header with the count of confirmed private trips, then one row per
// trip with its time, title, customer and planned amount. Tapping the row opens the trip;
// the trailing icon button opens it with the flag set.
@Composable
fun PrivateTripAgendaRows(rows: List<PrivateTripQuote>, today: LocalDate, onOpen: (String, Boolean) -> Unit) {
    RefinedCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("Agendamentos", style = MaterialTheme.typography.titleSmall); Text("${rows.size} de 4", style = MaterialTheme.typography.bodySmall) }
        // With no rows, only this message shows under the header.
        if (rows.isEmpty()) Text("Nenhuma viagem confirmada a partir de hoje.", style = MaterialTheme.typography.bodySmall)
        rows.forEachIndexed { _, quote ->
            val when0 = Instant.ofEpochMilli(quote.scheduledAt!!).atZone(ZoneId.systemDefault())
            // Uses the same system zone as the displayed time, so the red or green colour matches
            // the shown date.
            val soon = PrivateTripAgendaRules.soon(quote, today, ZoneId.systemDefault())
            val cor = Color(if (soon) 0xFFC33735 else 0xFF18864B)
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The whole row is announced as a single spoken label with time, title, customer
                // and planned amount, and tapping it opens the trip with the flag false.
                Row(Modifier.weight(1f).semantics { contentDescription = "${agendaTime(quote.scheduledAt)}, ${quote.title}, ${quote.customer}, previsto ${DisplayAmounts.money(quote.plannedAmount)}" }.clickable { onOpen(quote.id, false) }, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Whole hours drop the minutes and leave the hour unpadded, so 9:00 shows as
                    // "dd/MM 9h" while 9:30 shows as "dd/MM 09:30".
                    Text(when0.format(DateTimeFormatter.ofPattern("dd/MM ")) + if (when0.minute == 0) "${when0.hour}h" else when0.format(DateTimeFormatter.ofPattern("HH:mm")), Modifier.width(65.dp), color = cor, fontSize = 11.sp, maxLines = 1)
                    Text(PrivateTripAgendaRules.shortTitle(quote.title), Modifier.weight(1f), color = cor, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(PrivateTripAgendaRules.shortCustomer(quote.customer), Modifier.width(26.dp), color = cor, fontSize = 11.sp, maxLines = 1)
                    Text(DisplayAmounts.money(quote.plannedAmount), color = cor, fontSize = 11.sp, maxLines = 1)
                }
                // The icon and its tint follow only the first series entry, and series.first()
                // throws if the series is empty.
                IconButton(onClick = { onOpen(quote.id, true) }, modifier = Modifier.width(30.dp)) { Icon(if (quote.series.first().kmEnabled) PrivateIcons.CheckCircle else PrivateIcons.Alert, "", tint = if (quote.series.first().kmEnabled) PrivateChargeStore.AppleGreen else PrivateChargeStore.AppleRed) }
            }
            HorizontalDivider()
        }
    }
}
