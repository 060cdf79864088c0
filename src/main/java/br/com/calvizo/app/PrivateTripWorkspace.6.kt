package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Dialog where a private trip's real result is entered and confirmed: the received amount,
// the driven distance, the duration and the extra costs, with the date and the confirmation checkbox.
@Composable
internal fun PrivateTripActualDialog(q: PrivateTripQuote, onDismiss: () -> Unit, onConfirm: (Double, Long, Double?, Double?, Double?) -> Boolean) {
    // The form state is keyed on q.id, so opening the dialog for another quote starts with empty
    // fields and an unset date.
    var amount by remember(q.id) { mutableStateOf("") }
    var at by remember(q.id) { mutableStateOf<Long?>(null) }
    var km by remember(q.id) { mutableStateOf("") }
    var minutes by remember(q.id) { mutableStateOf("") }
    var extras by remember(q.id) { mutableStateOf("") }
    var agreed by remember(q.id) { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val realAmount = PrivateTripRules.number(amount)
                val realKm = PrivateTripRules.number(km)
                val realMinutes = PrivateTripRules.number(minutes)
                val realExtras = PrivateTripRules.number(extras)
                // An optional field that was filled in must also parse as a number.
                val optionalWasIncomplete = listOf(km to realKm, minutes to realMinutes, extras to realExtras).any { (raw, parsed) -> raw.isNotBlank() && parsed == null }
                val confirmedAt = at
                if (!agreed || realAmount == null || realAmount <= 0 || confirmedAt == null || confirmedAt > System.currentTimeMillis() || optionalWasIncomplete) {
                    // Confirm requires the checkbox, an amount above zero and a date that is set
                    // and not later than now. A blank optional field passes as null, but a filled
                    // one that fails to parse blocks confirmation.
                    error = "Confira valor real, data e confirmação. Campos opcionais devem ser válidos."
                } else if (!onConfirm(realAmount, confirmedAt, realKm, realMinutes, realExtras)) {
                    // A false result from onConfirm keeps the dialog open with this message. On
                    // true nothing here closes the dialog, so dismissal is left to the caller.
                    error = "Não foi possível confirmar o lançamento. Reabra o registro antes de tentar novamente."
                }
            }) { Text("Confirmar valor real") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Confirmar valor real recebido") },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(q.title)
                Text("Informe o que recebeu. A previsão não será copiada como valor real.", style = MaterialTheme.typography.bodySmall)
                PrivateTripFormNumber("Valor real recebido · R$", amount, onValueChange = { amount = it }, helper = "Informe somente o valor efetivamente recebido.", required = true)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.weight(1f)) { AgendaDateTimeField("Data e hora do recebimento", at, onValueChange = { at = it }) }
                    // The check uses the same rule as confirm: null counts as 0, so it shows no
                    // icon. The current time is read only on recomposition, so the icon does not
                    // update while the dialog sits open.
                    if ((at ?: 0L) > 0L && (at ?: 0L) <= System.currentTimeMillis()) Icon(imageVector = Icons.Default.Check, contentDescription = "Data e hora do recebimento preenchido", tint = Color(0xFF1976D2), modifier = Modifier.padding(start = 4.dp).size(18.dp))
                }
                PrivateTripFormNumber("Km reais · opcional", km, onValueChange = { km = it }, helper = "Percurso realmente realizado.")
                PrivateTripFormNumber("Duração real · min · opcional", minutes, onValueChange = { minutes = it }, helper = "Tempo efetivo em minutos.")
                PrivateTripFormNumber("Despesas adicionais reais · R$ · opcional", extras, onValueChange = { extras = it }, helper = "Pedágios e outros adicionais efetivamente pagos; não repita custos já incluídos no custo por km.")
                // Entering 0 gives 0.0, which is kept apart from a blank field that gives null.
                Text("Sem dados reais suficientes, gastos e lucro ficam não informados. Informe 0 em despesas se não houve adicionais.", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                    Text("Confirmo que a viagem foi efetivada e o valor foi recebido.", style = MaterialTheme.typography.bodySmall)
                }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    )

}
