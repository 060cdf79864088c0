/*
 * Pairs the owner a billing reply belongs to with its JSON payload.
 */
package br.com.calvizo.app

import org.json.JSONObject

data class PlayBillingResponse(val owner: String, val data: JSONObject)
