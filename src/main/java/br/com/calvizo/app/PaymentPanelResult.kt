/*
 * Refreshes the returning order, scoped to the owner of the verified session.
 */
package br.com.calvizo.app

import org.json.JSONObject

suspend fun paymentPanelResult(repository: PaymentRepository, returningId: String, verified: PaymentSession): JSONObject =
    repository.refresh(returningId, owner = verified.owner)
