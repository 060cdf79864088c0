/*
 * Sends a JSON body to a path and returns the JSON reply, and a lambda can implement it.
 */
package br.com.calvizo.app

import org.json.JSONObject

fun interface PaymentTransport {
    fun request(path: String, body: JSONObject): JSONObject
}
