/*
 * Pairs a legal RPC's reported session owner with its JSON payload.
 */
package br.com.calvizo.app

import org.json.JSONObject

data class LegalResponse(val owner: String, val data: JSONObject)
