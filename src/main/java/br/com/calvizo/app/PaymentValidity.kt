/*
 * Renders the payment and plan-access screens in Compose. One panel asks for an access refresh and
 * reports the outcome. A validity block maps a JSON item's environment to a status label and lists
 * its dates. A summary row shows the payment situation. Every field is read with optString, so a
 * missing key becomes an empty string, and every date passes through paymentDisplayDate.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

@Composable
private fun PlayAccessPanel() {
    // The message starts empty, so nothing shows below the button until it has been pressed, and
    // remember keeps it across recompositions.
    var message by remember { mutableStateOf("") }
    Text("Acesso da sua conta", style = MaterialTheme.typography.titleMedium)
    Text("Consulte os benefícios e a validade do plano vinculado à sua conta.", style = MaterialTheme.typography.bodyMedium)
    Text("Compras não estão disponíveis nesta edição.", style = MaterialTheme.typography.bodySmall)
    // refresh(true) runs inside the click handler. Any Exception it throws becomes the retry
    // message instead of escaping, and otherwise the confirmation text is shown.
    DriveMaxOutlinedButton({ message = try { EffectiveAccessRuntime.refresh(true); "Solicitação enviada. Aguarde a atualização do seu acesso." } catch (e: Exception) { "Não foi possível solicitar a atualização. Tente novamente." } }) { Text("Atualizar acesso") }
    if (message.isNotBlank()) {
        Text(message, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun PaymentValidity(item: JSONObject) {
    // Only sandbox and production environments carry a meaningful access status.
    val sandboxStatus = item.optString("environment") == "sandbox"
    // For example, environment "staging" yields an empty status whatever access_status holds,
    // while "sandbox" ignores access_status entirely.
    val status = if (sandboxStatus) "sandbox" else if (item.optString("environment") == "production") item.optString("access_status") else ""
    val rules = PaymentRules
    Text(rules.accessStatus(status), style = MaterialTheme.typography.bodySmall)
    listOf("starts_at" to "Início", "ends_at" to "Fim", "revoked_at" to "Revogado em").forEach { (field, label) ->
        val v = item.optString(field).takeIf { it.isNotBlank() && it != "null" }
        if (v != null) {
            Text("$label: ${paymentDisplayDate(v)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

internal fun paymentDisplayDate(value: String): String {
    // Instant.parse accepts only ISO-8601 instants. Anything else throws, and runCatching turns
    // that into null.
    val formatted = runCatching {
        Instant.parse(value).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
    }.getOrNull()
    // Unparseable text is shown as it is. Only blank or "null" input falls through to the default
    // message.
    return formatted ?: value.takeIf { it.isNotBlank() && it != "null" } ?: "Data não informada"
}

@Composable
private fun PaymentStatusSummary(item: JSONObject) {
    val status = item.optString("status")
    val environment = item.optString("environment")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
        // A confirmed payment always shows the fixed "PG" label, and any other payment shows the
        // label PaymentRules.status gives.
        val indicator = if (PaymentPresentationRules.confirmed(status, environment)) "PG" else PaymentRules.status(status, environment)
        Text(indicator, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        RefinedHelp(
            "Situação do pagamento",
            if (PaymentPresentationRules.confirmed(status, environment)) "PG: pagamento confirmado. Consulte abaixo a validade do seu plano."
            else "Aguarde a confirmação do pagamento. Abrir ou voltar do checkout não confirma a compra. Consulte a situação antes de pagar novamente."
        )
    }
}
