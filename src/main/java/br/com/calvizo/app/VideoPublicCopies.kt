/*
 * Contract for handling public video copies by name, with forget returning a Boolean and remove
 * returning a VideoPublicRemoval.
 */
package br.com.calvizo.app

import java.io.IOException
import org.json.JSONException

interface VideoPublicCopies {
    @Throws(JSONException::class)
    fun forget(name: String): Boolean

    @Throws(IOException::class, JSONException::class)
    fun remove(name: String): VideoPublicRemoval
}
