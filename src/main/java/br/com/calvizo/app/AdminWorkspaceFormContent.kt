/*
 * Builds the scrollable body of an admin form whose fields change with `kind`: creating a user,
 * granting or revoking account days, recording or editing a receipt, or deleting a user. Every
 * value is held in a MutableState that the caller passes in, so the form only reads and writes
 * that shared state. The form itself checks nothing beyond length caps and only shows the text
 * already in the error state. Every kind, including an unrecognised one, ends with the mandatory
 * reason field and the error line.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * `users` feeds the user picker, `userId` is shown only when deleting a user, and `kind` alone
 * decides which fields appear.
 */
internal class AdminWorkspaceFormContent(
    private val kind: String,
    private val users: List<JSONObject>,
    private val userId: String?,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val phone: MutableState<String>,
    private val model: MutableState<String>,
    private val year: MutableState<String>,
    private val fuel: MutableState<String>,
    private val uid: MutableState<String>,
    private val days: MutableState<String>,
    private val amount: MutableState<String>,
    private val reference: MutableState<String>,
    private val plan: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val reason: MutableState<String>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Branches are tested in order, and a kind that matches none of them shows only the
            // reason field and the error line.
            when {
                kind == "create" -> {
                    Field("Nome", name.value, change = { name.value = it })
                    Field("E-mail", email.value, 254) { email.value = it }
                    // Written out in full rather than through Field so the password can be masked,
                    // but it keeps the same reject-if-too-long rule, with a 128-character cap.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { if (it.length <= 128) password.value = it },
                        textStyle = DriveMaxFieldText,
                        label = { Text("Senha inicial") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    Field("Telefone (+55 e DDD)", phone.value, 14) { phone.value = it }
                    Field("Modelo do carro", model.value, 100) { model.value = it }
                    Field("Ano", year.value, 4) { year.value = it }
                    // The stored value is a key, and the label is looked up from it; an unknown
                    // key displays "Flex" but leaves fuel.value unchanged until the user picks an
                    // option, which is mapped back to the first key carrying that label.
                    AdminChoice("Combustível", AdminRules.fuels[fuel.value] ?: "Flex", AdminRules.fuels.values.toList()) { label ->
                        fuel.value = AdminRules.fuels.entries.first { it.value == label }.key
                    }
                    Text(
                        "O usuário confirma o e-mail e conclui o CPF no app. A senha inicial não é impressa nem gravada no histórico.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                kind in setOf("account", "account-cancel", "receipt-new", "receipt-edit") -> {
                    Field("ID do usuário vinculado", uid.value, 36) { uid.value = it }
                    // The picker appears only when users exist and lists only users whose ids pass
                    // AdminRules.validId; the shown selection is the email of the user matching
                    // uid, or "Escolher" if there is none or it is blank, and picking an email
                    // stores the first user with that email.
                    if (users.isNotEmpty()) AdminChoice(
                        "Selecionar usuário",
                        users.firstOrNull { it.admText("user_id") == uid.value }?.admText("email").orEmpty()
                            .ifBlank { "Escolher" },
                        users.filter { AdminRules.validId(it.admText("user_id")) }.map { it.admText("email") },
                    ) { selected -> uid.value = users.first { it.admText("email") == selected }.admText("user_id") }
                    // Both "account" and "account-cancel" take this path, and the two receipt
                    // kinds fall to the else branch.
                    if (kind.startsWith("account")) {
                        Field("Validade em dias (1 a 365)", days.value, 3) { days.value = it }
                        Text(
                            if (kind == "account-cancel") "Revoga o Premium pelo prazo informado; não devolve dinheiro nem apaga o histórico."
                            else "Concessão administrativa. Não cria cobrança no Mercado Pago.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // The 11-character cap is enforced both in the callback and through
                        // maxLength.
                        AdminMoneyInputR349(
                            "Valor recebido (R$)",
                            amount.value,
                            { if (it.length <= 11) amount.value = it },
                            maxLength = 11,
                            englishLabel = "Amount received (BRL)",
                        )
                        Field("Referência do recebimento", reference.value) { reference.value = it }
                        // Any label other than "Básico" or "Premium" is stored as "unclassified".
                        AdminChoice("Classificação", adminPlanLabel(plan.value), listOf("Básico", "Premium", "Não classificado")) {
                            plan.value = when (it) { "Básico" -> "basic"; "Premium" -> "premium"; else -> "unclassified" }
                        }
                    }
                }
                // The user must type the confirmation phrase by hand, and the cap of 30 characters
                // leaves room for it.
                kind == "delete-user" -> {
                    Text("ID: $userId", style = MaterialTheme.typography.bodySmall)
                    Field("Digite EXCLUIR USUARIO", confirmation.value, 30) { confirmation.value = it }
                }
            }
            // The reason field is limited to 300 characters.
            Field("Motivo obrigatório", reason.value, 300) { reason.value = it }
            // An empty or whitespace-only error hides the line entirely.
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        }
    }

    // Single-line text field that ignores input longer than max characters.
    @Composable
    private fun Field(label: String, value: String, max: Int = 120, change: (String) -> Unit) {
        // A longer edit is dropped, not truncated, so pasting 121 characters into a field with the
        // default cap of 120 leaves the old value in place.
        OutlinedTextField(value, { if (it.length <= max) change(it) }, Modifier.fillMaxWidth(), textStyle = DriveMaxFieldText, label = { Text(label) }, singleLine = true)
    }
}
