package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable private fun ColumnScope.PaymentsPanel(
    detail: JSONObject,
    busy:Boolean,
    selectedId:String,
    onForm:(String,JSONObject?)->Unit,
    requesterUuid:String?,
    repository:AuthRepository,
    reloadToken:Int,
    refresh:Int
){
    // Uses "pagbank" when "mercadopago" is absent; the ledger keeps the Mercado Pago title.
    val mercadoPago=detail.optJSONObject("mercadopago")
        ?: detail.optJSONObject("pagbank")
    mercadoPago?.let{
        AdminPaymentLedger(it,"Mercado Pago · pagamentos e vigência")
    }
    admRows(detail,"manual_receipts").forEach{row->
        AdminReceiptRow(row,busy,{onForm("receipt-edit",row.put("user_id",selectedId))},{onForm("void",row)})
    }
    AdminSmallAction("Incluir recebimento",!busy){onForm("receipt-new",null)}
    // History shows only when both ids pass validId.
    if(AdminRules.validId(selectedId)){
        requesterUuid?.takeIf(AdminRules::validId)?.let{admin->
            PlayPurchaseHistoryPanel(repository,admin,true,selectedId,"$reloadToken:$refresh")
        }
    }
}
