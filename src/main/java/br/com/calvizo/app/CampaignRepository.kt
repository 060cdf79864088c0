/*
 * Sends administrative message campaigns through AdminTransport in two steps. preview validates
 * the inputs, builds the content and registers a campaign, whose response must carry an id and a
 * recipient count. dispatch then sends that id together with the count as a confirmation. Any
 * failed require throws IllegalArgumentException before the request is sent.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

/** Prévia e envio de campanhas de mensagens administrativas. */
class CampaignRepository(private val transport: AdminTransport) {
    /**
     * Adapts AuthRepository.adminRequest to the AdminTransport interface.
     */
    constructor(auth: AuthRepository) : this(AdminTransport { rpc, body -> auth.adminRequest(rpc, body) })

    fun preview(
        request: String,
        mode: String,
        users: List<String>,
        title: String,
        body: String,
        kind: String,
        version: String,
        reason: String,
        theme: String? = null,
        background: MessageAsset? = null,
        attachments: List<MessageAsset> = emptyList()
    ): JSONObject {
        require(AdminRules.validId(request) && mode in setOf("one", "selected", "all") &&
            AdminRules.validReason(reason))
        require(CampaignRules.valid(title, CampaignRules.plainBody(body), kind, version)) {
            "Revise t\u00edtulo, mensagem e vers\u00e3o."
        }
        // The recipient list must hold no duplicates and only valid IDs; mode "one" needs exactly
        // one user, "all" needs an empty list, and "selected" needs 1 to 1000 users, so "all" with
        // one user fails.
        require(users.distinct().size == users.size && users.all(AdminRules::validId) &&
            when (mode) {
                "one" -> users.size == 1
                "all" -> users.isEmpty()
                else -> users.size in 1..1000
            }) { "Selecione os destinat\u00e1rios." }
        val content = JSONObject()
            .put("title", title.trim())
            .put("body", CampaignRules.plainBody(body))
            .put("kind", kind)
            .put("version", version)
        // The appearance key is added only when MessageMediaRules returns a value.
        MessageMediaRules.appearance(theme, background, attachments)?.let {
            content.put("appearance", it)
        }
        val payload = JSONObject().put("p_request", request).put("p_mode", mode)
            .put("p_users", JSONArray(users)).put("p_content", content)
            .put("p_reason", reason.trim())
        return transport.request("drivemax_admin_message_preview", payload).also {
            // The response must carry a valid id and a count from 1 to 10000; a missing key makes
            // getString or getInt throw JSONException.
            require(AdminRules.validId(it.getString("id")) && it.getInt("count") in 1..10000)
        }
    }

    fun dispatch(preview: JSONObject, request: String): JSONObject {
        require(AdminRules.validId(request) &&
            AdminRules.validId(preview.getString("id")) && preview.getInt("count") in 1..10000)
        // The count returned by preview is sent back unchanged as p_confirm_count.
        val payload = JSONObject().put("p_campaign", preview.getString("id"))
            .put("p_request", request).put("p_confirm_count", preview.getInt("count"))
        // A response without ok set to true throws.
        return transport.request("drivemax_admin_message_dispatch", payload).also { require(it.optBoolean("ok")) }
    }
}
