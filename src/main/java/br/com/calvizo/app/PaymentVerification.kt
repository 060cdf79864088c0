/*
 * Resumes a checkout for the item's id and owner through the repository, passing its checkout
 * mode.
 */
package br.com.calvizo.app

import org.json.JSONObject

internal suspend fun verifyPaymentCheckout(
    repository: PaymentRepository, item: JSONObject, owner: String
): PaymentCheckout {
    val id = item.getString("id")
    return repository.resume(id, owner, item.optString("checkout_mode"))
}
