/*
 * Network seam for media: JSON requests with a token and optional binary body, and size-capped
 * downloads.
 */
package br.com.calvizo.app

import org.json.JSONObject

interface MessageMediaTransport {
    fun request(token: String, body: JSONObject, binary: ByteArray? = null, mime: String? = null): JSONObject
    fun download(url: String, limit: Int): ByteArray
}
