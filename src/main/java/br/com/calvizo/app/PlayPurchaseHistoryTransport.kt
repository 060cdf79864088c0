/*
 * Sends a history request body and returns the billing response for the expected owner.
 */
package br.com.calvizo.app

import org.json.JSONObject

fun interface PlayPurchaseHistoryTransport {
  fun request(
    body: JSONObject,
    expectedOwner: String,
    administrator: Boolean,
  ): PlayBillingResponse
}
