/*
 * Performs bounded JSON HTTP calls against auth, REST and a fixed list of function paths and
 * returns the raw success body as text. The injected openConnection builds each connection from
 * the path, so another factory can replace the default URL-based one. Failed statuses become
 * AuthFailure, carrying the status and a code pulled from the error body by errorCode.
 */
package br.com.calvizo.app

import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class SupabaseAuthTransport(
    private val openConnection: (String) -> HttpURLConnection = { path ->
        URL(AuthConfig.base("https://api.example") + path).openConnection() as HttpURLConnection
    },
) : AuthTransport {
    @Throws(AuthFailure::class)
    override fun request(method: String, path: String, token: String?, body: JSONObject?): String {
        // Only auth, REST and a fixed set of function endpoints may be called.
        require(path.startsWith("/auth/v1/") || path.startsWith("/rest/v1/") || path in setOf(
            "/functions/v1/drivemax-payments",
            "/functions/v1/drivemax-payments-direct",
            "/functions/v1/drivemax-admin-accounts",
            "/functions/v1/drivemax-account-merge",
            "/functions/v1/drivemax-google-play",
        ))
        // The path check above runs first, so a path outside the allowed set fails with
        // IllegalArgumentException before any connection is opened.
        val connection = openConnection(path)
        try {
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
            connection.setRequestProperty("Content-Type", "application/json")
            // The token and the body are each optional, and a request without a body never opens
            // the output stream.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val code = connection.errorCode() ?: ""
                // The code is empty when the error body is missing, oversized or unparsable.
                throw AuthFailure(AuthServiceErrors.message(status, code, path), status, code)
            }
            return connection.inputStream.bounded(512_000)
        } finally {
            connection.disconnect()
        }
    }
    // Each read asks for at most limit + 1 - length chars, so at most one char past the limit is
    // read. With limit 4096, after 4096 chars the next read requests 1 char: if a char arrives,
    // length 4097 throws; otherwise end of stream returns the text. The limit counts chars, not
    // bytes.
    private fun InputStream.bounded(limit: Int): String = InputStreamReader(this, Charsets.UTF_8).use { reader ->
        buildString {
            val buffer = CharArray(4096)
            while (true) {
                val read = reader.read(buffer, 0, minOf(buffer.size, limit + 1 - length))
                if (read < 0) break
                append(buffer, 0, read)
                if (length > limit) throw AuthFailure("Resposta inválida do serviço.")
            }
        }
    }
    private fun Any?.nonBlankString(): String? = (this as? String)?.takeIf { it.isNotBlank() }
    // Tries code, then error_code, then error. The first two must be non-blank strings, while
    // error only needs to be a string. A missing stream or any failure, including an oversized
    // body, gives null.
    private fun HttpURLConnection.errorCode(): String? = runCatching {
        errorStream?.let { stream ->
            val json = JSONObject(stream.bounded(4096))
            json.opt("code").nonBlankString()
                ?: json.opt("error_code").nonBlankString()
                ?: json.opt("error") as? String
                ?: ""
        }
    }.getOrNull()
}
