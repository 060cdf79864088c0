/*
 * Posts message-attachment requests to a backend function and downloads attachment files over
 * HTTP. `request` sends either the JSON body, or, when `binary` is given, the raw bytes with
 * `mime` as Content-Type and the body's id in the query string; it returns the JSON reply.
 * `download` fetches a URL only after `MessageMediaRules.downloadUrl` accepts it, reading up to
 * the caller's limit. Both disable redirects and caching, throw `AuthFailure` on non-2xx, and
 * disconnect in finally.
 */
package br.com.calvizo.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class SupabaseMessageMediaTransport : MessageMediaTransport {
    @Throws(AuthFailure::class, IOException::class, JSONException::class)
    override fun request(
        token: String,
        body: JSONObject,
        binary: ByteArray?,
        mime: String?,
    ): JSONObject {
        // For uploads only, the id must pass `AdminRules.validId` before it goes into the query
        // string, and the size must fall between 1 and the limit for `mime`, with a null mime
        // checked as "".
        if (binary != null) {
            require(body.getString("id").let(AdminRules::validId))
            require(binary.size in 1..MessageMediaRules.limit(mime.orEmpty()))
        }
        // JSON requests go to the bare function path; uploads add `action=upload&asset=<id>`.
        val suffix = if (binary == null) {
            ""
        } else {
            "?action=upload&asset=${body.getString("id")}"
        }
        val connection = URL(
            AuthConfig.base("https://backend.example") + "/functions/v1/drivemax-message-media" + suffix,
        ).openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 45_000
            connection.requestMethod = "POST"
            connection.setRequestProperty("apikey", "YOUR_PUBLISHABLE_KEY")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty(
                "Content-Type",
                if (binary == null) "application/json" else mime,
            )
            connection.setRequestProperty("Cache-Control", "no-store")
            // For an upload only the bytes are sent, and the JSON body serves just to supply the
            // id.
            val data = binary ?: body.toString().toByteArray(Charsets.UTF_8)
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(data.size)
            connection.outputStream.use { it.write(data) }
            if (connection.responseCode !in 200..299) {
                throw AuthFailure(
                    if (connection.responseCode in setOf(401, 403)) {
                        "Revalide seu acesso para abrir ou enviar anexos."
                    } else {
                        "Não foi possível concluir o anexo. Tente novamente."
                    },
                    connection.responseCode,
                )
            }
            // The reply goes through `MessageMediaRules.read` with a limit of 16,384 and must
            // parse as a JSON object, or `JSONException` is thrown.
            val response = connection.inputStream
                .use { stream ->
                    MessageMediaRules.read(stream, 16 * 1024)
                        .toString(Charsets.UTF_8)
                }
            return JSONObject(response)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(AuthFailure::class, IOException::class)
    override fun download(url: String, limit: Int): ByteArray {
        require(MessageMediaRules.downloadUrl(url))
        // No apikey or bearer token is sent, so access depends on the URL alone.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 45_000
            // Any non-2xx, including a redirect that is not followed, gives the same "not
            // available" failure.
            if (connection.responseCode !in 200..299) {
                throw AuthFailure(
                    "O anexo não está disponível. Atualize seus avisos.",
                    connection.responseCode,
                )
            }
            return connection.inputStream.use { stream ->
                MessageMediaRules.read(stream, limit)
            }
        } finally {
            connection.disconnect()
        }
    }
}
