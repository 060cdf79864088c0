/*
 * Abstracts the account deletion call: takes a token and request id and returns a JSON reply.
 */
package br.com.calvizo.app

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Fronteira da exclusão de conta.
 */
fun interface AccountDeletionGateway {
    @Throws(AuthFailure::class, IOException::class, JSONException::class)
    fun delete(token: String, requestId: String): JSONObject
}
