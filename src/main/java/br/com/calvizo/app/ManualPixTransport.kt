/*
 * Single-method interface that sends a JSON body to a path and returns a JSON reply.
 */
package br.com.calvizo.app

import org.json.JSONObject

fun interface ManualPixTransport {
    fun request(path: String, body: JSONObject): JSONObject
}
