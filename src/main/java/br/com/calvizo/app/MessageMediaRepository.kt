/*
 * Talks to the message-media service through AuthRepository using the injected transport: it
 * queries capabilities, uploads assets and fetches them by id. An upload is two steps: first it
 * reserves an asset with a spec that includes the SHA-256 hash, then it sends the bytes only if
 * the reservation is not already ready. The repository keeps no state of its own between calls.
 */
package br.com.calvizo.app

import java.util.UUID

import org.json.JSONObject

class MessageMediaRepository(
    private val auth: AuthRepository,
    private val transport: MessageMediaTransport = SupabaseMessageMediaTransport()
) {
    fun capabilities(): JSONObject =
        auth.messageMediaRequest(JSONObject().put("action", "capabilities"), null, null, true, null, transport)

    /**
     * The request string doubles as the asset id. Repeating an upload with the same request can
     * come back as "ready" from the reserve step, which skips resending the bytes.
     */
    fun upload(bytes: ByteArray, mime: String, purpose: String, request: String = UUID.randomUUID().toString()): MessageAsset {
        // An unknown MIME type has a limit of 0, so the range 1..0 is empty and every size fails.
        // Backgrounds must also be images.
        require(bytes.size in 1..MessageMediaRules.limit(mime) && purpose in setOf("background", "attachment") &&
            (purpose != "background" || mime.startsWith("image/")))
        require(AdminRules.validId(request))
        val spec = JSONObject().put("request", request).put("mime", mime).put("bytes", bytes.size)
            .put("sha256", MessageMediaRules.sha(bytes)).put("purpose", purpose)
        val reserved = auth.messageMediaRequest(
            JSONObject().put("action", "reserve").put("spec", spec), null, null, true, null, transport
        )
        // The service must echo the same id and return a known status; anything else fails the
        // upload before bytes are sent.
        require(reserved.getString("id") == request && reserved.getString("status") in setOf("reserved", "ready"))
        // The bytes are sent only when the reserved asset is not ready yet.
        if (reserved.getString("status") != "ready") {
            val done = auth.messageMediaRequest(JSONObject().put("id", request), bytes, mime, true, null, transport)
            require(done.getString("id") == request && done.getString("status") == "ready")
        }
        // The returned asset keeps the bytes only for image types; other types store null.
        return MessageAsset(request, mime, bytes.size, bytes.takeIf { mime.startsWith("image/") })
    }

    fun fetch(id: String, campaign: String?, owner: String? = null): Pair<String, ByteArray> {
        require(AdminRules.validId(id) && (campaign == null || AdminRules.validId(campaign)))
        return auth.messageMediaFetch(id, campaign, owner, transport)
    }
}
