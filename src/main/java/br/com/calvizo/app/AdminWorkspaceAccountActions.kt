/*
 * Shows the account's validity end date, or the free basic plan label when expires_at is blank,
 * plus two buttons that are disabled while busy and open the account or cancel forms.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable internal fun ColumnScope.AccountActions(access:JSONObject,busy:Boolean,onForm:(String,JSONObject?)->Unit){
    Text("Vigência até: ${admText(access,"expires_at").ifBlank{"Básico gratuito"}}", style=MaterialTheme.typography.bodySmall)
    Text("Preços e publicações vigentes: consulte Comercial", style=MaterialTheme.typography.bodySmall)
    AdminSmallAction("Alterar conta",!busy){onForm("account",null)}
    AdminSmallAction("Cancelar Premium",!busy){onForm("account-cancel",null)}
}
