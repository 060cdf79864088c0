package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import org.json.JSONObject

/**
 * Validates the form and hands an AdminMutation to onPrepared. The mutation's block is not run
 * here, so nothing is written until the caller runs it.
 */
@Composable
private fun AdminWorkspaceForm(
    kind: String,
    entry: JSONObject,
    userId: String,
    users: List<JSONObject>,
    api: AdminRepository,
    onCancel: () -> Unit,
    onPrepared: (AdminMutation) -> Unit,
) {
    var reason by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    var fuel by remember { mutableStateOf("flex") }
    var days by remember { mutableStateOf("30") }
    // The target defaults to the entry's user_id, falling back to the caller's userId when that is
    // blank.
    var targetUser by remember { mutableStateOf(entry.admText("user_id").ifBlank { userId }) }
    // Edit mode pre-fills the amount from cents at scale 2. For example, 1990 becomes "19.90", and
    // a missing amount_cents becomes "0.00".
    var amount by remember { mutableStateOf(if (kind == "receipt-edit") BigDecimal.valueOf(entry.optLong("amount_cents"), 2).toPlainString() else "") }
    var reference by remember { mutableStateOf(entry.admText("reference")) }
    // A blank plan_tier starts as "premium", so the plan dropdown always has a valid selection.
    var planTier by remember { mutableStateOf(entry.admText("plan_tier").ifBlank { "premium" }) }
    var confirmationText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Unknown kinds get the "new entry" title, but confirming them fails with "Ação indisponível".
    val title = when (kind) {
        "create" -> "Incluir usuário"
        "delete-user" -> "Excluir usuário"
        "account" -> "Liberar / alterar conta"
        "account-cancel" -> "Cancelar Premium"
        "receipt-edit" -> "Alterar lançamento manual"
        else -> "Novo lançamento manual"
    }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            Button(onClick = {
                error = ""
                val empresaId = entry.admText("empresa_id")
                try {
                    // Every validation failure throws IllegalArgumentException. The catch turns
                    // its message into the on-screen error, and onPrepared is not called for that
                    // click.
                    when (kind) {
                        "create" -> {
                            // Name and phone may stay empty. Only the e-mail and a password of at
                            // least 6 characters are required.
                            if (email.isBlank() || password.length < 6) throw IllegalArgumentException("Informe e-mail e senha inicial com pelo menos 6 caracteres.")
                            onPrepared(AdminMutation("usuário ativo criado por ${entry.admText("active_email")}", "criar novo usuário e conta Premium/trial manual") {
                                // User creation, deletion and receipt logging use
                                // active_empresa_id. Account updates and cancellation use the
                                // entry's empresa_id instead.
                                val created = ModuleDataClient(api.url, api.key).createEmployee(entry.admText("active_empresa_id"), email, password, name, phone, userId)
                                api.log(entry.admText("active_empresa_id"), entry.admText("active_email"), "admin.usuario_criado", mapOf("user_id" to (created["user_id"]?.toString() ?: ""), "email" to email))
                            })
                        }
                        "delete-user" -> {
                            if (targetUser.isBlank()) throw IllegalArgumentException("Selecione o usuário.")
                            // Surrounding spaces are ignored, but the word must match exactly in
                            // upper case.
                            if (confirmationText.trim() != "EXCLUIR") throw IllegalArgumentException("Digite EXCLUIR para confirmar.")
                            onPrepared(AdminMutation("usuário ${entry.admText("email").ifBlank { targetUser }} excluído por ${entry.admText("active_email")}", "excluir usuário de forma irreversível") {
                                ModuleDataClient(api.url, api.key).deleteEmployee(entry.admText("active_empresa_id"), targetUser)
                                api.log(entry.admText("active_empresa_id"), entry.admText("active_email"), "admin.usuario_excluido", mapOf("user_id" to targetUser))
                            })
                        }
                        "account" -> {
                            // Only the two tiers offered by the dropdown pass this check.
                            if (planTier !in listOf("premium", "trial")) throw IllegalArgumentException("Use premium ou trial.")
                            val parsedDays = days.toIntOrNull()
                            // A blank, non-numeric, zero or negative day count gives a null end
                            // date, meaning no term. "30" gives now plus 30 days as an ISO-8601
                            // offset timestamp.
                            val until = parsedDays?.takeIf { it > 0 }?.let { java.time.OffsetDateTime.now().plusDays(it.toLong()).toString() }
                            onPrepared(AdminMutation("conta ${entry.admText("email")} atualizada por ${entry.admText("active_email")}", planTier, mapOf("plan_tier" to planTier, "paid_until" to until?.let { "whenPremium" } ?: "")) {
                                api.updateAccount(empresaId, planTier, until, userId, entry.admText("active_email"), "admin.conta_atualizada", mapOf("plan_tier" to planTier))
                            })
                        }
                        "account-cancel" -> {
                            // The reason comes from the fallback field, which is the one rendered
                            // for "account-cancel".
                            if (reason.isBlank()) throw IllegalArgumentException("Informe o motivo do cancelamento.")
                            onPrepared(AdminMutation("cancelamento Premium de ${entry.admText("email")} por ${entry.admText("active_email")}", "rebaixar para trial manual sem recorrência", mapOf("plan_tier" to "trial", "paid_until" to "null", "cancelled_at" to "now")) {
                                api.cancelPremium(empresaId, userId, entry.admText("active_email"), reason, "admin.premium_cancelado", emptyMap())
                            })
                        }
                        "receipt-create" -> {
                            if (targetUser.isBlank()) throw IllegalArgumentException("Selecione o usuário.")
                            val cents = moneyInputToCents(amount)
                            // A blank or zero amount is rejected when creating a receipt.
                            if (cents <= 0L) throw IllegalArgumentException("Informe um valor maior que zero.")
                            onPrepared(AdminMutation("novo lançamento (${centsToBrlWithSign(cents)}) do usuário $targetUser por ${entry.admText("active_email")}", "gravar lançamento manual com auditoria", mapOf("amount_cents" to cents, "reference" to reference)) {
                                ModuleDataClient(api.url, api.key).admReceiptCreate(targetUser, userId, cents, reference)
                                api.log(entry.admText("active_empresa_id"), entry.admText("active_email"), "admin.recebivel_criado", mapOf("amount_cents" to cents.toString()))
                            })
                        }
                        "receipt-edit" -> {
                            // Editing needs the receipt id from the entry, and a blank id stops
                            // here.
                            val receiptId = entry.admText("id"); if (receiptId.isBlank()) throw IllegalArgumentException("Lançamento não encontrado.")
                            val cents = moneyInputToCents(amount)
                            onPrepared(AdminMutation("alteração do lançamento (${centsToBrlWithSign(cents)}) por ${entry.admText("active_email")}", "atualizar valor/referência com trilha antes/depois", mapOf("id" to receiptId, "amount_cents" to cents, "reference" to reference)) {
                                ModuleDataClient(api.url, api.key).admReceiptEdit(receiptId, cents, reference)
                                api.log(entry.admText("active_empresa_id"), entry.admText("active_email"), "admin.recebivel_editado", mapOf("recebivel_id" to receiptId, "amount_cents" to cents.toString()))
                            })
                        }
                        else -> throw IllegalArgumentException("Ação indisponível.")
                    }
                } catch (e: Exception) { error = e.message ?: "Não foi possível preparar a operação." }
            }) { Text("Revisar e confirmar") }
        },
        dismissButton = { OutlinedButton(onClick = onCancel) { Text("Cancelar") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each kind shows only the inputs its confirm branch reads.
                when (kind) {
                    "create" -> { AutoCompleteField("E-mail", email, modifier = Modifier.fillMaxWidth()) { email = it }
                        AutoCompleteField("Senha inicial", password, modifier = Modifier.fillMaxWidth()) { password = it }
                        AutoCompleteField("Nome (opcional)", name, modifier = Modifier.fillMaxWidth()) { name = it }
                        AutoCompleteField("Telefone (opcional)", phone, modifier = Modifier.fillMaxWidth()) { phone = it } }
                    "delete-user", "receipt-create", "receipt-edit" -> {
                        // Only receipt creation lets the user be picked. The label falls back to
                        // the id when the e-mail is blank. Deletion and editing keep the
                        // pre-filled targetUser.
                        if (kind == "receipt-create") AutoCompleteDropdown("Usuário", users.map { Triple(it.admText("id"), it.admText("email").ifBlank { it.admText("id") }, "") }, targetUser, { targetUser = it })
                        if (kind.startsWith("receipt")) { AutoCompleteField("Valor", amount, modifier = Modifier.fillMaxWidth(), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal)) { amount = it }
                            AutoCompleteField("Referência", reference, modifier = Modifier.fillMaxWidth()) { reference = it } }
                        if (kind == "delete-user") AutoCompleteField("Digite EXCLUIR para confirmar", confirmationText, modifier = Modifier.fillMaxWidth()) { confirmationText = it } }
                    "account" -> {
                        AutoCompleteDropdown("Plano", listOf(Triple("premium", "Premium integral", ""), Triple("trial", "Trial manual", "")), planTier, { planTier = it })
                        AutoCompleteField("Dias de validade (vazio = sem término)", days, modifier = Modifier.fillMaxWidth()) { days = it }
                    }
                    else -> AutoCompleteField("Motivo da alteração (auditoria)", reason, modifier = Modifier.fillMaxWidth()) { reason = it }
                }
                // The error is cleared at the start of each confirm click, so it only reflects the
                // latest attempt.
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
