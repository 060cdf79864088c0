/*
 * Renders one receipt entry from its JSON fields. Manual entries get edit and void forms unless
 * their reference marks a verified Pix; other sources are shown read-only, with email,
 * environment, status and validity.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.AdminReceiptContent(item: JSONObject, busy: MutableState<Boolean>, entry: MutableState<JSONObject>, form: MutableState<String>, reconciliation: MutableState<JSONObject?>, adminOwner: MutableState<String>, reconciliationOwner: MutableState<String>) {
    if (admText(item, "source") == "manual") {
        // References starting with manual-pix: show only a notice, so such receipts cannot be
        // edited or voided here.
        if (admText(item, "reference").startsWith("manual-pix:")) Text("Pix conferido: consulte o pedido em Pix por WhatsApp para devoluções ou correções.", style = MaterialTheme.typography.bodySmall) else AdminReceiptRow(item, busy.value, { showForm(busy, entry, form, "receipt-edit", item) }, { showForm(busy, entry, form, "void", item) })
    } else {
        androidx.compose.material3.Text(admText(item, "email"), style = MaterialTheme.typography.bodySmall)
        Text("${PaymentRules.environmentLabel(admText(item, "environment"))} · ${PaymentRules.status(admText(item, "status"), admText(item, "environment"))}", style = MaterialTheme.typography.bodySmall)
        PaymentValidity(item)
        Text("Registro bancário preservado; alterações por conciliação/estorno.", style = MaterialTheme.typography.bodySmall)
        // Offered only for a known provider (the source is used when the provider is blank), a
        // valid id and a known environment; the item is copied through its string form, and the
        // current admin owner is recorded with it.
        if (PaymentRules.knownProvider(admText(item, "provider").ifBlank { admText(item, "source") }) && AdminRules.validId(admText(item, "id")) && PaymentRules.knownEnvironment(admText(item, "environment"))) AdminSmallAction("Conferir pagamento no Mercado Pago", !busy.value) { reconciliation.value = JSONObject(item.toString()); reconciliationOwner.value = adminOwner.value }
    }
}
