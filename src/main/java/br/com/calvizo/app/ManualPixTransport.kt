package br.com.calvizo.app

import org.json.JSONObject

interface ManualPixTransport {
    /**
     * Synchronous: the reply comes back as the return value, with no callback.
     */
    fun request(path: String, body: JSONObject): JSONObject
}
