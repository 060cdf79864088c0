/*
 * Renders a card stating that the purchase is one-off with no automatic renewal, followed by
 * guidance on cancellation and refunds. Both callbacks are optional. A null onSupport removes both
 * support buttons, a null onAccount removes the account button, and with both null only the
 * explanatory text remains.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The sky-blue shade of the support address.
private val SkyCheck = Color(0xFF0284C7)

@Composable
fun PaymentAftercarePanel(onSupport: (() -> Unit)? = null, onAccount: (() -> Unit)? = null) {
    AluminiumCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Cancelamento e reembolso", style = MaterialTheme.typography.titleMedium)
            Text(
                "Compra avulsa, sem renovação automática. Não contratar outro período não gera uma nova cobrança.",
                style = MaterialTheme.typography.bodyMedium
            )
            // Sits above the disclosure section as a full-width button, so the cancellation
            // request is offered before the detailed instructions.
            onSupport?.let { DriveMaxOutlinedButton(it, Modifier.fillMaxWidth()) { Text("Solicitar cancelamento agora") } }
            SubscriptionDisclosure("Como solicitar cancelamento ou reembolso") {
                Text("Para solicitar cancelamento, arrependimento ou análise de devolução, procure o atendimento e informe o identificador do pedido.", style = MaterialTheme.typography.bodyMedium)
                // SelectionContainer lets the user select and copy the support contact line
                // instead of retyping it.
                SelectionContainer { Text("Atendimento: atendimento@suporte.example", style = MaterialTheme.typography.bodyMedium, color = SkyCheck) }
                Text("Acompanhe a resposta ao seu pedido de reembolso. Excluir a conta ou desinstalar o app não solicita uma devolução.", style = MaterialTheme.typography.bodySmall)
                onAccount?.let { TextButton(it, Modifier.fillMaxWidth()) { Text("Desativar ou excluir minha conta") } }
                // This reuses the onSupport callback from the top button, so both buttons trigger
                // the same action.
                onSupport?.let { TextButton(it) { Text("Enviar solicitação ao suporte") } }
            }
        }
    }
}
