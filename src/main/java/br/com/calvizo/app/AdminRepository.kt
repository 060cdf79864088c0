/*
 * Builds the admin reads and writes and sends them through one AdminTransport. Read methods
 * validate their arguments, send a JSON body right away and return the reply unchanged. Write
 * methods send nothing. They validate, build a payload string that carries a fresh request id and
 * a trimmed reason, and wrap it in an AdminMutation along with a title and confirmation text. A
 * later call to execute or executeResult checks the mutation's rpc against an allowlist, parses
 * the payload again, sends it, and requires an "ok" flag in the reply.
 */
package br.com.calvizo.app

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * All requests go through transport. The secondary constructor adapts AuthRepository so that it
 * can serve as this transport.
 */
class AdminRepository(private val transport: AdminTransport) {
    // Calls prefixed with "edge_" go to the account endpoint, the rest are plain RPCs.
    constructor(auth: AuthRepository) : this(AdminTransport { rpc, body ->
        if (rpc.startsWith("edge_")) auth.adminAccountRequest(body) else auth.adminRequest(rpc, body)
    })

    /**
     * Returns the value unchanged when it is a canonical UUID. Otherwise it throws
     * IllegalArgumentException, so a bad id stops the body from being built before anything is
     * sent.
     */
    private fun id(value: String) = value.also { require(AdminRules.validId(it)) { "Identificador inválido." } }

    /**
     * validReason trims before measuring its length, so "  ok  " counts as 2 characters and is
     * rejected. The trimmed text is what gets stored.
     */
    private fun validatedReason(value: String): String {
        require(AdminRules.validReason(value)) { "Informe um motivo de 3 a 300 caracteres." }
        return value.trim()
    }

    @Throws(JSONException::class)
    private fun action(title: String, description: String, rpc: String, body: JSONObject, reason: String): AdminMutation {
        // JSONObject.put changes body in place and returns it. Every call to action adds a new
        // random p_request, so building the same change twice gives two different request ids.
        val payload = body.put("p_request", UUID.randomUUID().toString()).put("p_reason", validatedReason(reason)).toString()
        return AdminMutation(title, description, rpc, payload)
    }

    fun users(query: String, offset: Int = 0): JSONObject {
        // The 100-character limit is checked before trimming, so surrounding spaces count toward
        // it.
        require(query.length <= 100 && offset >= 0)
        return transport.request("drivemax_admin_users", JSONObject().put("p_query", query.trim()).put("p_offset", offset))
    }

    fun user(user: String): JSONObject =
        transport.request("drivemax_admin_user", JSONObject().put("p_user", id(user)))

    fun finance(offset: Int = 0): JSONObject {
        require(offset >= 0)
        return transport.request("drivemax_admin_finance", JSONObject().put("p_offset", offset))
    }

    fun workspace(section: String, query: String, offset: Int = 0, user: String? = null): JSONObject {
        // Only three sections are accepted, and offset must be in 0..100000. A null user is sent
        // as JSONObject.NULL, so the p_user key is always present.
        require(section in setOf("users", "accounts", "finance") && query.length <= 100 && offset >= 0 && offset < 100_001)
        val body = JSONObject().put("p_section", section).put("p_query", query.trim()).put("p_offset", offset)
            .put("p_user", user?.let { id(it) } ?: JSONObject.NULL)
        return transport.request("drivemax_admin_workspace", body)
    }

    fun detail(user: String): JSONObject =
        transport.request("drivemax_admin_user_detail", JSONObject().put("p_user", id(user)))

    fun report(year: Int, first: Int, last: Int): JSONObject {
        // last must fall in first..12, so a reversed range such as first 3 and last 2 is rejected
        // before any request is made.
        require(year in 2020..2100 && first in 1..12 && last in first..12)
        return transport.request("drivemax_admin_account_report",
            JSONObject().put("p_year", year).put("p_first", first).put("p_last", last))
    }

    @Throws(JSONException::class)
    fun saveReceipt(entry: String?, user: String, amount: String, reference: String, plan: String, reason: String): AdminMutation {
        // "12,5" becomes 1250 cents. Text that does not parse, or a value that is zero or too
        // large, gives null here and throws with the message.
        val cents = requireNotNull(AdminRules.cents(amount)) { "Informe um valor positivo com até duas casas decimais." }
        require(reference.trim().length in 3..120 && plan in setOf("basic", "premium", "unclassified")) { "Revise referência e classificação do plano." }
        return action(
            if (entry == null) "Incluir recebimento" else "Alterar recebimento",
            "Salvar o lançamento manual? Não confirma pagamento no banco nem libera o plano automaticamente.",
            "drivemax_admin_save_receipt",
            JSONObject().put("p_entry", entry?.let { id(it) } ?: JSONObject.NULL)
                .put("p_user", id(user)).put("p_amount_cents", cents)
                .put("p_reference", reference.trim()).put("p_plan", plan),
            reason)
    }

    @Throws(JSONException::class)
    fun createUser(email: String, password: String, name: String, phone: String, model: String, year: String, fuel: String, reason: String): AdminMutation {
        // validEmail checks the trimmed email, while adminCandidate receives the raw text.
        require(AuthPolicy.validEmail(email.trim()) && !AuthPolicy.adminCandidate(email)) { "Informe um e-mail de usuário comum." }
        // The password is passed as both arguments. Any non-null message is thrown as it stands.
        RegistrationRules.passwordError(password, password)?.let { throw IllegalArgumentException(it) }
        val cleanName = name.trim()
        val cleanModel = model.trim()
        // The phone is not trimmed here, unlike in update, so a surrounding space makes validPhone
        // fail.
        require(cleanName.length in 2..120 && AdminRules.validPhone(phone) &&
            cleanModel.length in 2..100 && AdminRules.validYear(year) && AdminRules.fuels.containsKey(fuel)) {
            "Revise nome, telefone, veículo, ano e combustível."
        }
        // This payload uses unprefixed keys and its own request_id and reason instead of going
        // through action. year.toInt() is reached only after validYear has passed.
        val payload = JSONObject()
            .put("action", "create")
            .put("request_id", UUID.randomUUID().toString())
            .put("email", email.trim())
            .put("password", password)
            .put("profile", JSONObject()
                .put("name", cleanName)
                .put("phone", phone)
                .put("model", cleanModel)
                .put("year", year.toInt())
                .put("fuel", fuel))
            .put("reason", validatedReason(reason)).toString()
        // The plain password stays inside the payload string held by this AdminMutation until it
        // is executed.
        return AdminMutation("Incluir usuário", "Criar o cadastro e solicitar o e-mail de confirmação? O usuário deverá confirmar o e-mail e concluir seu CPF no aplicativo. A senha não aparece em relatórios.", "edge_create_user", payload)
    }

    @Throws(JSONException::class)
    fun deleteUser(user: String, reason: String, confirmation: String): AdminMutation {
        // The comparison is exact and case-sensitive, and the typed text is also sent as
        // "confirm".
        require(confirmation == "EXCLUIR USUARIO") { "Digite EXCLUIR USUARIO para confirmar." }
        val payload = JSONObject()
            .put("action", "delete").put("user_id", id(user))
            .put("request_id", UUID.randomUUID().toString()).put("confirm", confirmation)
            .put("reason", validatedReason(reason)).toString()
        return AdminMutation("Excluir usuário", "Excluir a conta, revogar sessões e remover os dados pessoais? Valores financeiros e o controle protegido de benefícios serão preservados sem o vínculo pessoal. O SuperAdmin é protegido.", "edge_delete_user", payload)
    }

    @Throws(JSONException::class)
    fun update(user: String, name: String, phone: String, model: String, year: String, fuel: String, reason: String): AdminMutation {
        // Here the phone is trimmed both before validating and before sending. The fuel check
        // tests the map keys.
        require(name.trim().length in 2..120 && AdminRules.validPhone(phone.trim()) &&
            model.trim().length in 2..100 && fuel in AdminRules.fuels && AdminRules.validYear(year)) {
            "Revise nome, telefone (+55 e DDD), modelo, ano e combustível."
        }
        return action("Salvar cadastro", "Atualizar os dados deste usuário?", "drivemax_admin_update_user",
            JSONObject().put("p_user", id(user)).put("p_name", name.trim()).put("p_phone", phone.trim())
                .put("p_model", model.trim()).put("p_year", year.toInt()).put("p_fuel", fuel), reason)
    }

    /**
     * A single rpc covers both directions. blocked selects the title and the text and is also sent
     * as p_blocked.
     */
    @Throws(JSONException::class)
    fun block(user: String, blocked: Boolean, reason: String): AdminMutation =
        action(if (blocked) "Bloquear acesso ao DriveMax" else "Reativar acesso ao DriveMax",
            if (blocked) "Bloquear o acesso ao DriveMax deste usuário?" else "Restaurar o acesso ao DriveMax deste usuário?",
            "drivemax_admin_set_block",
            JSONObject().put("p_user", id(user)).put("p_blocked", blocked), reason)

    @Throws(JSONException::class)
    fun module(user: String, module: String, enabled: Boolean, days: String, reason: String): AdminMutation {
        // After this check the label lookup cannot return null. days has already been confirmed to
        // parse into 1..365.
        require(AdminRules.modules.containsKey(module) && AdminRules.validDays(days)) {
            "Escolha um módulo e de 1 a 365 dias."
        }
        val label = AdminRules.modules[module]
        return action(if (enabled) "Liberar módulo" else "Revogar módulo",
            if (enabled) "Liberar $label por $days dias?" else "Revogar $label agora, por $days dias? Depois, o acesso volta a seguir o plano e os benefícios vigentes.",
            "drivemax_admin_set_module",
            JSONObject().put("p_user", id(user)).put("p_module", module)
                .put("p_enabled", enabled).put("p_days", days.toInt()), reason)
    }

    @Throws(JSONException::class)
    fun receipt(user: String, amount: String, reference: String, reason: String): AdminMutation {
        // Same amount and reference rules as saveReceipt, but there is no plan or entry, and the
        // text shows the amount formatted from cents.
        val cents = requireNotNull(AdminRules.cents(amount)) { "Informe um valor positivo com até duas casas decimais." }
        require(reference.trim().length in 3..120) { "Informe uma referência de 3 a 120 caracteres." }
        return action("Registrar recebimento",
            "Registrar ${AdminRules.money(cents)} como recebimento manual? Não confirma pagamento no Mercado Pago nem libera módulos automaticamente.",
            "drivemax_admin_record_receipt",
            JSONObject().put("p_user", id(user)).put("p_amount_cents", cents)
                .put("p_reference", reference.trim()), reason)
    }

    @Throws(JSONException::class)
    fun voidReceipt(entry: String, reason: String): AdminMutation =
        action("Estornar registro",
            "Anular este lançamento manual? Esta ação não devolve dinheiro pelo banco.",
            "drivemax_admin_void_receipt",
            JSONObject().put("p_entry", id(entry)), reason)

    /**
     * Sends the mutation and ignores the reply. A failure still throws from executeResult.
     */
    fun execute(mutation: AdminMutation) {
        executeResult(mutation)
    }

    fun executeResult(mutation: AdminMutation): JSONObject {
        // Only the mutation rpcs are allowed, so read calls and unknown names fail here with
        // IllegalArgumentException.
        require(mutation.rpc in setOf(
            "drivemax_admin_update_user", "drivemax_admin_set_block", "drivemax_admin_set_module",
            "drivemax_admin_record_receipt", "drivemax_admin_void_receipt",
            "drivemax_admin_save_receipt", "edge_create_user", "edge_delete_user"))
        // The stored string is parsed back into a JSONObject. The edge_ names take the account
        // route under the secondary constructor.
        val payload = transport.request(mutation.rpc, JSONObject(mutation.payload))
        // An "ok" that is missing or not true counts as failure and raises AuthFailure.
        if (!payload.optBoolean("ok", false)) throw AuthFailure("Não foi possível confirmar a alteração. Tente novamente.")
        return payload
    }
}
