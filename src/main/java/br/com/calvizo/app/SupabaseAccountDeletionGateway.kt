/*
 * Sends one account deletion request over HTTP and returns the service's JSON reply, or throws
 * AuthFailure with a user-facing Portuguese message. delete posts the caller's token and request
 * id with a fixed confirmation phrase. It then reads either the error body or the success body
 * through readBytesBounded, which caps how much of a reply is accepted. The finally block
 * disconnects the connection whether the call returns or throws.
 */
package br.com.calvizo.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class SupabaseAccountDeletionGateway : AccountDeletionGateway {
    override fun delete(token: String, requestId: String): JSONObject {
        val connection = (URL(AuthConfig.base("https://api.example") + "/functions/v1/drivemax-delete-account")
            .openConnection() as HttpURLConnection)
        return try {
            // Redirects are not followed, so a 3xx reply falls into the non-2xx branch below and
            // is reported as a failure.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 12000
            connection.readTimeout = 30000
            connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            // The request body is encoded as UTF-8, and the stream is closed before responseCode
            // is read.
            connection.outputStream.use {
                it.write(JSONObject()
                    .put("request_id", requestId)
                    .put("confirm", "EXCLUIR MINHA CONTA")
                    .toString()
                    .toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                // Any failure while reading or parsing the error body falls back to an empty code.
                val code = runCatching {
                    // A missing error stream gives an empty JSON object and so an empty code. An
                    // error body over 4096 bytes throws inside runCatching and also ends as an
                    // empty code.
                    val raw = connection.errorStream?.use { it.readBytesBounded(4096) } ?: "{}"
                    JSONObject(raw).optString("code")
                }.getOrDefault("")
                // Unknown or empty codes get the generic message, so every non-2xx status still
                // yields a readable failure.
                val message = when (code) {
                    "reauthentication_required" -> "Confirme sua senha novamente e, no SuperAdmin, o autenticador."
                    "last_administrator" -> "O último SuperAdmin não pode ser excluído. A administração precisa ser transferida primeiro."
                    "storage_review_required" -> "Há arquivos que precisam de revisão pelo suporte antes da exclusão."
                    "receipts_removal_started_account_retained",
                    "receipts_removal_started_account_unconfirmed" ->
                        "Não foi possível confirmar o resultado da exclusão. Alguns arquivos podem ter sido removidos. Procure o suporte antes de tentar novamente."
                    "account_deleted_confirmation_pending" ->
                        "A conta foi removida, mas falta confirmar o registro final. Encerre a sessão neste celular e procure o suporte."
                    "account_deletion_unconfirmed" ->
                        "A remoção da conta ainda não foi confirmada. Verifique seu acesso ou procure o suporte antes de repetir."
                    else -> "Não foi possível concluir a exclusão. Sua conta pode exigir nova entrada; tente novamente ou contate o suporte."
                }
                throw AuthFailure(message, connection.responseCode)
            }
            // A success body over 8192 bytes throws AuthFailure before parsing. A body that is not
            // a JSON object makes the JSONObject constructor throw.
            JSONObject(connection.inputStream.use { it.readBytesBounded(8192) })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Bytes are gathered in full before decoding, so a multibyte UTF-8 character is never split
     * across chunks. The size check runs after each chunk: with limit 4096 and full 1024-byte
     * reads, exactly 4096 bytes pass, but a fifth chunk brings the total to 5120 and throws.
     */
    private fun InputStream.readBytesBounded(limit: Int): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            if (output.size() > limit) throw AuthFailure("Resposta inválida do serviço.")
        }
        return output.toString(Charsets.UTF_8.name())
    }
}
