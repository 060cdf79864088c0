/*
 * Renders a read-only dialog for one PaymentDetailRecord, turning its plan, status and access
 * status into text through PaymentRules and dates through paymentDisplayDate. The dialog keeps no
 * state of its own: the caller decides when it is shown and hides it in onDismiss.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Dialog that shows a payment's plan, status, amounts, access status and dates.
@Composable
private fun PaymentDetailDialog(record: PaymentDetailRecord, onDismiss: () -> Unit) {
    // Both a dismiss request (tapping outside or back) and the "Fechar" button call onDismiss, so
    // the dialog closes the same way either way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
        title = { Text("Detalhe do pedido") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When the lookup in PaymentRules.labels returns null, a generic "plan not
                // identified" text is shown instead.
                Text(
                    PaymentRules.labels[record.plan] ?: "Plano não identificado",
                    style = MaterialTheme.typography.titleMedium,
                )
                // The status text depends on both the status and the environment.
                Text(PaymentRules.status(record.status, record.environment), style = MaterialTheme.typography.bodyMedium)
                // All three amount rows are always shown in this fixed order. A null amount shows
                // "Não informado" instead of going through AdminMoneyLine.
                listOf(
                    "Valor do pedido" to record.amountCents,
                    "Pago" to record.paidCents,
                    "Devolvido" to record.refundedCents,
                ).forEach { (caption, amount) ->
                    if (amount != null) AdminMoneyLine(caption, amount)
                    else Row(Modifier.fillMaxWidth()) {
                        // The weight(1f) caption takes the free width, which pushes the
                        // placeholder to the row's end.
                        Text(caption, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        Text("Não informado", style = MaterialTheme.typography.bodySmall)
                    }
                }
                HorizontalDivider()
                Text(PaymentRules.accessStatus(record.accessStatus), style = MaterialTheme.typography.bodyMedium)
                // Unlike the amounts, a null date drops its line entirely. For example, a record
                // with revokedAt null shows no "Revogado em" line.
                listOf(
                    "Pedido em" to record.createdAt,
                    "Atualizado em" to record.updatedAt,
                    "Início" to record.startsAt,
                    "Fim" to record.endsAt,
                    "Revogado em" to record.revokedAt,
                ).forEach { (caption, value) ->
                    if (value != null) Text("$caption: ${paymentDisplayDate(value)}", style = MaterialTheme.typography.bodySmall)
                }
                // The id is always shown, after the optional date lines.
                Text("Identificação do pedido: ${record.id}", style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
