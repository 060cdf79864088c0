/*
 * Renders a selected user's payments: a gateway ledger, manual receipts with edit and void
 * actions, a new-receipt button and, when both ids are valid, Play purchase history. Receipt
 * actions send a form key to onForm.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable internal fun ColumnScope.PaymentsPanel(
    detail: JSONObject,
    busy:Boolean,
    selectedId:String,
    onForm:(String,JSONObject?)->Unit,
    requesterUuid:String?,
    repository:AuthRepository,
    reloadToken:Int,
    refresh:Int
){
    // Uses the pagbank object when there is no mercadopago object, and shows it under the same
    // title.
    val mercadoPago=detail.optJSONObject("mercadopago")
        ?: detail.optJSONObject("pagbank")
    mercadoPago?.let{
        AdminPaymentLedger(it,"Mercado Pago · pagamentos e vigência")
    }
    // The edit callback calls put on the row itself, adding the selected user's id as user_id
    // before the form opens.
    admRows(detail,"manual_receipts").forEach{row->
        AdminReceiptRow(row,busy,{onForm("receipt-edit",row.put("user_id",selectedId))},{onForm("void",row)})
    }
    AdminSmallAction("Incluir recebimento",!busy){onForm("receipt-new",null)}
    // The key joins both counters, so reloadToken 3 and refresh 1 give "3:1".
    if(AdminRules.validId(selectedId)){
        requesterUuid?.takeIf(AdminRules::validId)?.let{admin->
            PlayPurchaseHistoryPanel(repository,admin,true,selectedId,"$reloadToken:$refresh")
        }
    }
}

/**
 * The gateway's payments of one user under the given title: date, amount and status of each, with
 * its validity. has_more tells that older payments are in the financial history.
 */
@Composable private fun AdminPaymentLedger(gateway: JSONObject, title: String) {
    val items = admRows(gateway, "items")
    AdminFold(title, "${items.size} pagamento(s)") {
        if (items.isEmpty()) Text("Nenhum pagamento registrado para esta conta.", style = MaterialTheme.typography.bodySmall)
        // Each line shows the first ten characters of created_at, the amount in cents as money,
        // and the status with its environment.
        items.forEach { item ->
            Text("${admText(item, "created_at").take(10)} · ${AdminRules.money(item.optLong("amount_cents"))} · ${PaymentRules.status(admText(item, "status"), admText(item, "environment"))}", style = MaterialTheme.typography.bodySmall)
            PaymentValidity(item)
        }
        if (gateway.optBoolean("has_more")) Text("Há mais pagamentos no histórico financeiro.", style = MaterialTheme.typography.bodySmall)
    }
}
