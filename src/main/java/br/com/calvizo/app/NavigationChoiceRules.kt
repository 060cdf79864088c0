/*
 * Turns an https Maps directions link into a Waze query string, returning null on any failure.
 */
package br.com.calvizo.app

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** Prepara destino opcional do Waze. */
object NavigationChoiceRules {
    private const val MAX_ADDRESS_LENGTH = 600

    /** Converte uma rota https limitada do Maps nos parâmetros aceitos pelo Waze. */
    fun waze(mapsUrl: String): String? = runCatching {
        val uri = URI(mapsUrl)
        // Scheme, host and path must all match exactly, or runCatching yields null.
        require(uri.scheme == "https" && uri.host == "" && uri.path == "/maps/dir/")
        // Query pairs without a value are dropped; the decoded destination must be non-blank and
        // at most 600 characters.
        val destination = uri.rawQuery
            .split(*charArrayOf())
            .map { it.split(*charArrayOf(), limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0] to URLDecoder.decode(it[1], "UTF-8") }["destination"]
            ?.takeIf { it.isNotBlank() && it.length <= MAX_ADDRESS_LENGTH }
            ?: error("Missing destination")
        buildString {
            append("")
            append(URLEncoder.encode(destination, "UTF-8"))
            append("&navigate=yes")
        }
    }.getOrNull()
}
