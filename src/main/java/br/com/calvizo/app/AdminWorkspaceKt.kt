package br.com.calvizo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import org.json.JSONObject

// Shows "label: value" as an action that opens a dropdown of the given values;
// picking one reports it and closes the menu.
@Composable
internal fun AdminChoice(label: String, value: String, values: List<String>, onSelected: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AdminSmallAction("$label: $value") { expanded = true }
        // Dismissing outside the menu only closes it; nothing is reported.
        DropdownMenu(expanded, { expanded = false }) {
            values.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onSelected(option)
                        expanded = false
                    }
                )
            }
        }
    }
}

// Fold with the period totals: amount and number of payers.
@Composable
fun AdminAccountSummary(data: JSONObject, initiallyOpen: Boolean = false) {
    // optLong yields 0 for a missing key, so empty data reads as zero amount and 0 pagantes.
    AdminFold("Totais do período", "${AdminRules.money(data.optLong("total_cents"))} · ${data.optLong("payer_count")} pagantes", initiallyOpen) {
        // Every key is listed, including total_cents and payer_count already shown in the header.
        data.keys().forEach { key ->
            Text("$key: ${admText(data, key)}")
        }
    }
}

// Fold for one manual receipt, showing its amount and whether it was voided.
@Composable
internal fun AdminReceiptRow(r: JSONObject, busy: Boolean, onEdit: () -> Unit, onVoid: () -> Unit) {
    // Any status other than "voided", including a missing one, shows as "Registrado".
    AdminFold(AdminRules.money(r.optLong("amount_cents")), "Manual · ${if (admText(r, "status") == "voided") "Estornado" else "Registrado"}") {
        // Both actions receive the same !busy flag, so they switch together.
        AdminSmallAction("Editar", !busy, onEdit)
        AdminSmallAction("Estornar", !busy, onVoid)
    }
}
