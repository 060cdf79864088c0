/*
 * Renders an admin view of one user's record from a JSON detail object. It shows a header with
 * initials, name, id and city, then edit, delete and print buttons, plan and status chips, a tab
 * strip, a body and a footer. The caller owns the selected tab and the busy flag, and the buttons
 * built here only report through callbacks. While busy is true, those buttons are disabled. When
 * the tab is "summary", the body is assembled here from the user, access, payment and voucher
 * fields; any other tab shows the caller's content instead.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

/**
 * Stateless: tab changes, navigation and actions all go back to the caller through the lambdas,
 * and content fills the body for every tab except "summary".
 */
@Composable
fun AdminApprovedProfile(
    detail: JSONObject,
    tab: String,
    busy: Boolean,
    onTab: (String) -> Unit,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPrint: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // getJSONObject throws if "user" is missing or not an object, so detail must carry it.
    // "access" is optional and falls back to an empty object.
    val user = detail.getJSONObject("user")
    val access = detail.optJSONObject("access") ?: JSONObject()
    // Pairs each tab key with its label. The keys are what onTab receives, and the summary grid
    // below looks its labels up here with first, which throws if a grid key is missing from this
    // list.
    val tabs = listOf("summary" to "Resumo", "account" to "Conta", "payments" to "Pagamentos", "access" to "Acessos", "vouchers" to "Vouchers")
    AluminiumCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            RefinedMenu(if (LocalAppLanguage.current == "en") "Back to results" else "Voltar aos resultados", Icons.Outlined.ArrowBack, enabled = !busy, onClick = onBack, level = MenuLevel.SECONDARY)
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                // When full_name is blank, the placeholder text is used for both the avatar
                // initials and the title.
                val name = admText(user, "full_name").ifBlank { UiStrings.translate("Cadastro em confirmação", LocalAppLanguage.current) }
                Box(Modifier.size(46.dp).background(scheme.primaryContainer, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                    // Initials come from the first letters of the first two non-blank words,
                    // uppercased with Locale.ROOT so they do not depend on the device locale. For
                    // example, "ana  maria souza" becomes "AM", because the empty piece from the
                    // double space is filtered out.
                    androidx.compose.material3.Text(name.split(" ").filter(String::isNotBlank).take(2).joinToString("") { it.take(1) }.uppercase(Locale.ROOT), color = scheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f)) {
                    androidx.compose.material3.Text(name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    // Uses user_id, or id when user_id is blank, cut to 12 characters, then joins
                    // it to city with " · ". Blank parts are dropped, so a missing city leaves
                    // only the id with no separator.
                    androidx.compose.material3.Text(listOf(admText(user, "user_id").ifBlank { admText(user, "id") }.take(12), admText(user, "city")).filter(String::isNotBlank).joinToString(" · "), color = scheme.onSurfaceVariant, fontSize = 10.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                AdminProfileIcon(Icons.Outlined.Edit, "Alterar cadastro", busy, onEdit)
                AdminProfileIcon(Icons.Outlined.Delete, "Excluir usuário", busy, onDelete)
                AdminProfileIcon(Icons.Outlined.Print, "Imprimir ficha integrada", busy, onPrint)
            }
            // optBoolean yields false when "blocked" is absent, so a record without the flag shows
            // as "Ativo" here and in the summary card.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // One chip for the plan and one for the account state.
                listOf(adminPlanLabel(admText(access, "plan")), if (access.optBoolean("blocked")) "Bloqueado" else "Ativo").forEach { chip ->
                    Text(chip, Modifier.background(scheme.primaryContainer, RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 3.dp), color = scheme.primary, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        FlowRow(Modifier.fillMaxWidth().padding(horizontal = 6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The tab strip gets the current tab and the color scheme so the selected entry can be
            // styled; it gets busy so taps can be disabled.
            AdminApprovedProfileTabs(tabs, busy, onTab, tab, scheme)
        }
        HorizontalDivider(color = scheme.outlineVariant)
        Column(Modifier.padding(horizontal = 12.dp, vertical = 15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (tab == "summary") {
                Column(
                    Modifier.fillMaxWidth().background(scheme.primaryContainer, RoundedCornerShape(10.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Unlike the header, the account id here is not truncated.
                    Text("Conta ${admText(user, "user_id").ifBlank { admText(user, "id") }}", color = scheme.primary, fontSize = 10.sp)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(adminPlanLabel(admText(access, "plan")), color = scheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(if (access.optBoolean("blocked")) "Bloqueado" else "Ativo", color = scheme.primary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Keeps at most the first ten characters of expires_at. A blank value shows
                    // the "no expiry" text instead of an empty "Válido até".
                    Text(admText(access, "expires_at").take(10).let { value -> if (value.isBlank()) "Sem vencimento informado" else "Válido até $value" }, fontSize = 11.sp)
                }
                // Builds two rows of two label/value cells. Each cell takes weight 1f, so the pair
                // splits the row evenly, and blank values show the translated "Não informado".
                listOf(listOf("E-mail" to admText(user, "email"), "Telefone" to admText(user, "whatsapp")), listOf("Cidade" to admText(user, "city"), "Cadastrado em" to admText(user, "created_at").take(10))).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { (label, value) -> Column(Modifier.weight(1f)) { Text(label, color = scheme.onSurfaceVariant, fontSize = 10.sp); androidx.compose.material3.Text(value.ifBlank { UiStrings.translate("Não informado", LocalAppLanguage.current) }, fontWeight = FontWeight.SemiBold, fontSize = 11.sp) } }
                    }
                }
                Text("Tudo sobre este usuário", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                // A 2x2 grid of shortcuts to the other tabs, each with a one-line hint under it.
                listOf(listOf("account", "payments"), listOf("access", "vouchers")).forEach { keys ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        keys.forEach { key ->
                            val label = tabs.first { it.first == key }.second
                            val resume = when (key) {
                                "account" -> "Cadastro e vigência"
                                "payments" -> "${admRows(detail, "manual_receipts").size + ((detail.optJSONObject("mercadopago") ?: detail.optJSONObject("pagbank"))?.let { admRows(it, "items") }?.size ?: 0)} MP/manuais"
                                "access" -> "Módulos e prazos"
                                else -> "${detail.optLong("voucher_count")} convite(s)"
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // The icon is picked by key. Only the vouchers entry gets a
                                // fullLabel different from its short label.
                                RefinedMenu(label, when(key){"account"->Icons.Outlined.Badge;"payments"->Icons.Outlined.CreditCard;"access"->Icons.Outlined.Key;else->Icons.Outlined.ConfirmationNumber}, enabled = !busy, onClick = { onTab(key) }, level = MenuLevel.SECONDARY, fullLabel = if(key=="vouchers") "Vouchers emitidos" else label)
                                Text(resume, Modifier.padding(horizontal = 10.dp), color = scheme.onSurfaceVariant, fontSize = 9.sp)
                            }
                        }
                    }
                }
                // Merges gateway items and manual receipts into one list of pairs. The Boolean
                // marks manual receipts, and it decides how each line below is labelled.
                val latest = ((detail.optJSONObject("mercadopago") ?: detail.optJSONObject("pagbank"))?.let { admRows(it, "items") } ?: emptyList()).map { it to false } + admRows(detail, "manual_receipts").map { it to true }
                // created_at values are compared as strings, so the newest entry wins only when
                // all timestamps share one sortable format. On a tie, maxByOrNull keeps the first
                // maximum, which puts gateway items ahead of manual receipts. An empty list gives
                // null.
                val item = latest.maxByOrNull { admText(it.first, "created_at") }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Último MP/manual", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    AdminProfileIcon(Icons.Outlined.NorthEast, "Abrir pagamentos", busy) { onTab("payments") }
                }
                if (item == null) Text("Nenhum pagamento MP/manual informado", color = scheme.onSurfaceVariant, fontSize = 11.sp) else {
                    val (receipt, manual) = item
                    Row(Modifier.fillMaxWidth().clickable(enabled = !busy) { onTab("payments") }.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.ReceiptLong, null, Modifier.size(17.dp), tint = scheme.onSurfaceVariant)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Gateway plans are looked up in PaymentRules.labels, and unknown or
                            // blank plan codes fall back to "Plano não informado".
                            Text(if (manual) "Recebimento manual" else (PaymentRules.labels[admText(receipt, "plan")] ?: "Plano não informado"), fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                            Text(admText(receipt, "created_at").take(10), color = scheme.onSurfaceVariant, fontSize = 10.sp)
                            // Manual receipts show their reference, while gateway items show the
                            // provider name with the environment label.
                            Text(if (manual) admText(receipt, "reference") else "Mercado Pago · ${PaymentRules.environmentLabel(admText(receipt, "environment"))}", color = scheme.onSurfaceVariant, fontSize = 9.sp)
                        }
                    }
                    AdminMoneyText(receipt.optLong("amount_cents"), Modifier.fillMaxWidth())
                    // For manual receipts, only the status "voided" reads as reversed and anything
                    // else as registered. Gateway statuses are mapped by PaymentRules.status
                    // together with the environment.
                    Text(if (manual) { if (admText(receipt, "status") == "voided") "Estornado" else "Registrado" } else PaymentRules.status(admText(receipt, "status"), admText(receipt, "environment")), Modifier.background(scheme.primaryContainer, RoundedCornerShape(5.dp)).padding(4.dp), color = scheme.primary, fontSize = 9.sp)
                }
                // Sends the key "profile", which is not among the keys in tabs.
                RefinedMenu(if (LocalAppLanguage.current == "en") "Profile and vehicle" else "Cadastro e veículo", Icons.Outlined.Badge, enabled = !busy, onClick = { onTab("profile") }, level = MenuLevel.SECONDARY)
            } else {
                // Non-summary tabs draw the caller's content inside the same padded column, so it
                // inherits the 12dp spacing.
                content()
            }
        }
        HorizontalDivider(color = scheme.outlineVariant)
        // The footer is drawn below the body on every tab.
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.VerifiedUser, null, Modifier.size(13.dp), tint = scheme.primary)
            Text("Ações restritas ao SuperAdmin · trilha de auditoria", color = scheme.onSurfaceVariant, fontSize = 9.sp)
        }
    }
}

/**
 * A square outlined button shared by the header actions and the payments shortcut. It is disabled
 * while busy, and description serves as the icon's content description.
 */
@Composable
private fun AdminProfileIcon(icon: ImageVector, description: String, busy: Boolean, onClick: () -> Unit) {
    // The 31dp button keeps its 15dp icon centered, which leaves a uniform margin around the
    // glyph.
    OutlinedIconButton(onClick, enabled = !busy, shape = RoundedCornerShape(8.dp), modifier = Modifier.size(31.dp)) {
        Icon(icon, description, Modifier.size(15.dp))
    }
}
