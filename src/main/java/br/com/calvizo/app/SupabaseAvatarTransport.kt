/*
 * Uploads, fetches or deletes one JPEG avatar per user in a storage bucket, making a single HTTP
 * request per call. `request` first checks the user id and image size. It then picks the object
 * path and HTTP method from the action, and writes a body for SAVE (the raw JPEG, with upsert) and
 * for REMOVE (a JSON prefix list). The status decides the outcome: not-found on LOAD yields null
 * and any other non-2xx throws `AuthFailure`. On success, SAVE returns null, REMOVE returns null
 * only once the response names the deleted object, and LOAD returns the image bytes.
 */
package br.com.calvizo.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * `connect` turns a storage path into a connection; by default it prefixes the base URL from
 * `AuthConfig`.
 */
class SupabaseAvatarTransport(
    private val connect: (String) -> HttpURLConnection = { path ->
        URL(AuthConfig.base("https://backend.example") + path).openConnection() as HttpURLConnection
    },
) : AvatarTransport {
    override fun request(action: AvatarAction, userId: String, token: String, jpeg: ByteArray?): ByteArray? {
        // The id must be exactly 36 hex digits or hyphens, the length of a canonical UUID, so it
        // cannot add slashes or query characters to the object path.
        require(Regex("[a-fA-F0-9-]{36}").matches(userId))
        // SAVE needs between 1 and 1,048,576 bytes; the other actions ignore `jpeg`.
        if (action == AvatarAction.SAVE) require(jpeg != null && jpeg.size in 1..1024 * 1024)
        val objectName = "$userId/avatar.jpg"
        val path = when (action) {
            AvatarAction.SAVE -> "/storage/v1/object/profile-photos/$objectName"
            AvatarAction.LOAD -> "/storage/v1/object/authenticated/profile-photos/$objectName"
            // REMOVE targets the bucket itself, and the object to delete is named in the JSON
            // body's `prefixes`.
            AvatarAction.REMOVE -> "/storage/v1/object/profile-photos"
        }
        val connection = connect(path)
        try {
            // Redirects are not followed, so a 3xx reply falls through to the non-2xx failure
            // below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 12_000
            connection.readTimeout = 15_000
            connection.requestMethod = when (action) {
                AvatarAction.SAVE -> "POST"
                AvatarAction.LOAD -> "GET"
                AvatarAction.REMOVE -> "DELETE"
            }
            connection.setRequestProperty("apikey", "YOUR_PUBLISHABLE_KEY")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Cache-Control", "no-store")
            // Only SAVE and REMOVE write a body; LOAD is a bare GET.
            if (action != AvatarAction.LOAD) {
                val body = when (action) {
                    AvatarAction.SAVE -> checkNotNull(jpeg)
                    else -> JSONObject().put("prefixes", JSONArray().put(objectName)).toString().toByteArray(Charsets.UTF_8)
                }
                connection.setRequestProperty(
                    "Content-Type",
                    if (action == AvatarAction.SAVE) "image/jpeg" else "application/json",
                )
                if (action == AvatarAction.SAVE) connection.setRequestProperty("x-upsert", "true")
                connection.doOutput = true
                // Fixed-length streaming sends the exact body size instead of buffering the whole
                // request.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // A 404 on LOAD means the user has no avatar.
            if (action == AvatarAction.LOAD && status == 404) return null
            // A missing object may also come back as 400 with a not-found error body.
            if (
                action == AvatarAction.LOAD &&
                status == 400 &&
                runCatching {
                    // Only a single read of at most 4,096 bytes is parsed; an empty, split or
                    // non-JSON body yields null, so the status falls through to the throw.
                    connection.errorStream?.use { stream ->
                        val bytes = ByteArray(4_096)
                        val count = stream.read(bytes)
                        if (count > 0) JSONObject(String(bytes, 0, count, Charsets.UTF_8)) else null
                    }
                }.getOrNull().let { error ->
                    error?.optString("code") in setOf("NoSuchKey", "NotFound") ||
                        error?.optString("statusCode") == "404"
                }
            ) {
                return null
            }
            // 401 and 403 get a sign-in-again message, any other failure a generic one, and the
            // status is passed along.
            if (status !in 200..299) {
                throw AuthFailure(
                    if (status in setOf(401, 403)) {
                        "Entre novamente para acessar sua foto."
                    } else {
                        "Não foi possível salvar ou carregar a foto. Tente novamente."
                    },
                    status,
                )
            }
            if (action == AvatarAction.SAVE) return null
            if (action == AvatarAction.REMOVE) {
                val response = connection.inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1_024)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // The delete reply is capped at 8,192 bytes; a longer one throws instead
                        // of growing the buffer.
                        if (output.size() + read > 8 * 1024) {
                            throw AuthFailure("Não foi possível confirmar a remoção da foto.")
                        }
                        output.write(buffer, 0, read)
                    }
                    JSONArray(output.toString(Charsets.UTF_8.name()))
                }
                // Even after a 2xx, removal counts as confirmed only if some array element has
                // `name` equal to `objectName`, for example "<id>/avatar.jpg".
                if (
                    (0 until response.length()).none {
                        response.optJSONObject(it)?.optString("name") == objectName
                    }
                ) {
                    throw AuthFailure(
                        "Não foi possível confirmar a remoção da foto. Atualize sua conta e tente novamente.",
                    )
                }
                return null
            }
            return connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // LOAD applies the same 1 MiB cap as upload, checked before each chunk is
                    // appended.
                    if (output.size() + read > 1024 * 1024) throw AuthFailure("A foto excede o tamanho permitido.")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally {
            // Runs on every return and throw, including the early nulls.
            connection.disconnect()
        }
    }
}
