/*
 * Reads and changes the commercial content, which holds plan prices and card slots, through one
 * admin RPC. change checks its input and builds an AdminMutation that carries a confirmation title
 * and a JSON payload. execute later sends that payload and fails unless the result reports ok.
 * initial and validate define the content shape that both calls rely on.
 */
package br.com.calvizo.app

import java.util.UUID
import org.json.JSONObject

class CommercialRepository(private val transport: AdminTransport) {
    constructor(auth: AuthRepository) : this(AdminTransport(auth::adminRequest))

    fun load(): JSONObject = transport.request("drivemax_admin_commercial", JSONObject().put("p_action", "read"))

    /**
     * revision is sent as p_expected. Only save runs validate, so content for publish is read by
     * the summary but never checked.
     */
    fun change(action: String, revision: Long, content: JSONObject, reason: String): AdminMutation {
        require(action in setOf("save", "publish", "restore"))
        require(AdminRules.validReason(reason)) { "Informe o motivo da alteração." }
        require(revision >= 0)
        if (action == "save") validate(content)
        // Restore gets no summary and never reads content. For save and publish, a missing prices
        // or slots key throws while the summary is built.
        val summary = if (action == "restore") "" else {
            "\n\n" + CommercialRules.plans.joinToString("\n") { "${PaymentRules.labels[it]}: ${AdminRules.money(content.getJSONObject("prices").getLong(it))}" } +
                "\nCartões: " + CommercialRules.slots.keys.joinToString(", ") { slot ->
                    "${CommercialRules.slots[slot]} ${if (content.getJSONObject("slots").getJSONObject(slot).getBoolean("enabled")) "ativo" else "inativo"}"
                }
        }
        val title = when (action) {
            "save" -> "Salvar o rascunho sem publicar?"
            "publish" -> "Publicar o rascunho no catálogo consultado pelo app e site? Pedidos existentes mantêm seu preço."
            else -> "Restaurar a publicação anterior? Pedidos existentes mantêm seu preço."
        } + summary
        // The request id is drawn once per change call, so executing the same mutation twice
        // resends the same id. The reason is trimmed only here, after validReason has already
        // checked it.
        return AdminMutation("Comercial", title, "drivemax_admin_commercial", JSONObject()
            .put("p_action", action).put("p_expected", revision).put("p_content", content)
            .put("p_request", UUID.randomUUID().toString()).put("p_reason", reason.trim()).toString())
    }

    /**
     * Rejects mutations built for any other RPC. A result whose ok is missing or false throws
     * AuthFailure.
     */
    fun execute(change: AdminMutation): JSONObject {
        require(change.rpc == "drivemax_admin_commercial")
        return transport.request(change.rpc, JSONObject(change.payload)).also { result ->
            if (!result.optBoolean("ok")) throw AuthFailure("Não foi possível salvar as alterações. Tente novamente.")
        }
    }

    companion object {
        /**
         * Prices are whole numbers inside validate's 1..1_000_000 range. Every slot starts
         * disabled with empty text, target none, a valid colour and blank schedule, so this
         * content passes validate.
         */
        fun initial(): JSONObject = JSONObject()
            .put("prices", JSONObject().put("premium_monthly", 790).put("premium_semiannual", 4740).put("premium_annual", 9480))
            .put("slots", JSONObject().apply {
                CommercialRules.slots.keys.forEach { key ->
                    put(key, JSONObject().put("enabled", false).put("app", true).put("site", true)
                        .put("title", "").put("body", "").put("button", "").put("target", "none")
                        .put("background", "#EAF8F0").put("starts_at", "").put("ends_at", ""))
                }
            })

        fun validate(content: JSONObject) {
            val prices = content.getJSONObject("prices")
            // The keys must be exactly the three plans, so an extra or a missing key fails.
            require(prices.keys().asSequence().toSet() == CommercialRules.plans.toSet())
            CommercialRules.plans.forEach {
                val price = prices[it]
                // The price must be whole: 790 passes, while 7.9 fails because 7.9 differs from
                // 7.0.
                require(price is Number && price.toDouble() == price.toInt().toDouble() && price.toInt() in 1..1_000_000) { "Preço inválido." }
            }
            val slots = content.getJSONObject("slots")
            require(slots.keys().asSequence().toSet() == CommercialRules.slots.keys)
            CommercialRules.slots.keys.forEach { key ->
                val card = slots.getJSONObject(key)
                // get throws a JSONException for a missing key instead of failing require.
                require(card.get("enabled") is Boolean && card.get("app") is Boolean && card.get("site") is Boolean)
                require(card.getString("title").length <= 80 && card.getString("body").length <= 600 && card.getString("button").length <= 40)
                // Only enabled cards need a title and body, and the button may stay empty.
                require(!card.getBoolean("enabled") || (card.getString("title").isNotBlank() && card.getString("body").isNotBlank())) { "Preencha título e texto dos cartões ativos." }
                require(card.getString("target") in CommercialRules.targets && CommercialRules.color(card.getString("background")))
                require(CommercialRules.schedule(card.getString("starts_at"), card.getString("ends_at"))) { "Revise início e fim no formato UTC informado." }
            }
        }
    }
}
