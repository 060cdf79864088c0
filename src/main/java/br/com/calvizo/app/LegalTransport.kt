/*
 * Single-method interface, so callers can supply the legal RPC as a lambda.
 */
package br.com.calvizo.app

import org.json.JSONObject

fun interface LegalTransport {
    fun request(rpc: String, body: JSONObject, expectedOwner: String?): LegalResponse
}
