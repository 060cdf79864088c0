/*
 * Sends one request with an optional token and JSON body and returns the raw response text,
 * signalling failures as AuthFailure or IOException.
 */
package br.com.calvizo.app

import java.io.IOException
import org.json.JSONObject

fun interface AuthTransport {
    @Throws(AuthFailure::class, IOException::class)
    fun request(method: String, path: String, token: String?, body: JSONObject?): String
}
