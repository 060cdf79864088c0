package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Agenda dialog for a private trip: edits customer, schedule and confirmation,
// and shows the planned values next to the recorded receipt.
@Composable
private fun PrivateTripAgendaDialog(q: PrivateTripQuote, receipt: PrivateTripEntry?, onDismiss: () -> Unit, onReceipt: () -> Unit, onSave: (PrivateTripQuote) -> Boolean) {
    // Keyed on id and revision, so opening another quote or receiving a newer revision discards
    // unsaved edits and reloads the stored values.
    var at by remember(q.id, q.revision) { mutableStateOf(q.scheduledAt) }
    var confirmed by remember(q.id, q.revision) { mutableStateOf(q.confirmed) }
    var customer by remember(q.id, q.revision) { mutableStateOf(q.customer) }
    var error by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss, title = { Text("Agenda da viagem") }, text = {
        Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PrivateTripAgendaValueR339("Viagem", q.title, true)
            PrivateTripAgendaFieldLabelR339("Usuário / cliente", customer.isNotBlank())
            // Input is cut to 120 characters on every change, so longer pasted text is truncated.
            OutlinedTextField(customer, { customer = it.take(120) }, Modifier.fillMaxWidth().semantics { contentDescription = "Usuário / cliente" }, singleLine = true)
            PrivateTripAgendaFieldLabelR339("Data e hora", at != null)
            AgendaDateTimeField("Data e hora da viagem", at) { at = it }
            Text("Previsto", color = Color(0xFFB87900), style = MaterialTheme.typography.titleSmall)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { PrivateTripAgendaValueR339("Percurso", DisplayAmounts.distance(q.plannedKm, 2), true) }
                Column(Modifier.weight(1f)) { PrivateTripAgendaValueR339("Duração", NumericInputFormatsR335.minutesDisplay(q.plannedMinutes.toInt()), true) }
            }
            PrivateTripAgendaValueR339("Valor previsto", DisplayAmounts.money(q.plannedAmount), true)
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(confirmed, { confirmed = it }); Text("Confirmar na agenda e mostrar na Home", style = MaterialTheme.typography.bodySmall) }
            HorizontalDivider(); Text("Real", color = Color(0xFF1976D2), style = MaterialTheme.typography.titleSmall)
            RefinedResult("Percurso real", DisplayAmounts.distance(receipt?.km, 2))
            // Shows "Não informada" both when there is no receipt and when the receipt has no
            // minutes.
            RefinedResult("Duração real", receipt?.minutes?.let { NumericInputFormatsR335.minutesDisplay(it.toInt()) } ?: "Não informada")
            RefinedResult("Valor recebido real", DisplayAmounts.money(receipt?.amount))
            // A receipt shows the counted marker with its confirmation time. Without one, the
            // dialog offers the link to Recebimentos instead.
            if (receipt != null) { Icon(Icons.Default.CheckCircle, "Contabilizado", tint = Color(0xFF1976D2)); Text("Contabilizado · ${agendaTime(receipt.confirmedAt)}") } else TextButton(onReceipt) { Text("Ir para Recebimentos") }
            Text("Check no campo = preenchido. Contabilizado = recebimento salvo.", style = MaterialTheme.typography.bodySmall)
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        }
    }, confirmButton = {
        TextButton({
            // The saved copy bumps the revision by one (3 becomes 4) and writes the trimmed
            // customer both to the customer property and to the "customer" entry in fields, so the
            // two stay the same.
            val next = q.copy(revision = q.revision + 1, fields = q.fields + ("customer" to customer.trim()), customer = customer.trim(),
                scheduledAt = at, confirmed = confirmed)
            // onSave runs only when PrivateTripAgendaRules.valid accepts the new copy. A false
            // return from onSave keeps the dialog open with the retry message, and it closes only
            // on true.
            if (!PrivateTripAgendaRules.valid(next)) error = "Informe cliente e data para confirmar a agenda."
            else if (onSave(next)) onDismiss() else error = "O registro mudou ou não foi salvo. Reabra e tente novamente."
        }) { Text("Salvar") }
    }, dismissButton = { TextButton(onDismiss) { Text("Fechar") } })
}
