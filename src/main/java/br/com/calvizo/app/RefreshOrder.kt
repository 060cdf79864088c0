/*
 * Asks the repository to refresh the order whose id the state currently holds, passing true and
 * the session's owner.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshOrder(
    repository: PaymentRepository,
    identity: PaymentSession,
    orderId: MutableState<String>
): JSONObject {
    return repository.refresh(orderId.value, true, identity.owner)
}
