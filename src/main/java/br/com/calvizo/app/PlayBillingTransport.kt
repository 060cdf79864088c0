/*
 * Sends a JSON body with an optional expected owner and is declared to throw AuthFailure.
 */
package br.com.calvizo.app

import org.json.JSONObject

fun interface PlayBillingTransport {
  @Throws(AuthFailure::class)
  fun request(body: JSONObject, expectedOwner: String?): PlayBillingResponse
}
