/*
 * Checks a payment's status off the main thread and writes the outcome into Compose state, guarded
 * by a revision counter. The caller passes the revision it captured as requestRevision, and
 * results, failures and the busy reset apply only while that number still matches, so overlapping
 * checks cannot overwrite each other. On success it may refresh access for non-administrators,
 * picks a notice text, then bumps the revision. Failures go to fail with the session, checkout and
 * pending-selection state it may reset.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun checkPaymentStatus(
    requestRevision: Int,
    administrator: Boolean,
    environment: String?,
    refreshAccess: () -> Unit,
    repository: PaymentRepository,
    item: JSONObject,
    revision: MutableIntState,
    notice: MutableState<String?>,
    registrationRequired: MutableState<Boolean>,
    error: MutableState<String?>,
    identity: MutableState<PaymentSession?>,
    data: MutableState<JSONObject?>,
    configuration: MutableState<JSONObject?>,
    pendingOwner: MutableState<String?>,
    pendingPlan: MutableState<String?>,
    pendingId: MutableState<String?>,
    checkout: MutableState<PaymentCheckout?>,
    confirm: MutableState<Boolean>,
    additionalPeriod: MutableState<Boolean>,
    adminCallbackOwner: String?,
    adminCallbackSession: () -> Boolean,
    onAdminAuthorization: (Boolean) -> Unit,
    busy: MutableState<Boolean>
) {
    try {
        // The blocking fetch runs on the IO dispatcher so the calling thread stays free.
        val result = withContext(Dispatchers.IO) {
            fetchPaymentStatus(repository, item, administrator)
        }
        // A newer request has started; this result is stale.
        if (requestRevision != revision.intValue) return
        if (!administrator && PaymentRules.requiresAccessRefresh(environment!!, result.optString("status"))) {
            refreshAccess()
        }
        notice.value = if (result.optBoolean("awaiting_notification")) {
            "Ainda não há pagamento confirmado no Mercado Pago."
        } else {
            PaymentRules.status(result.optString("status"), environment!!)
        }
        // Bumping the revision retires this request, so any other check started with the old value
        // drops its result.
        revision.intValue++
    } catch (exception: Exception) {
        if (requestRevision == revision.intValue) {
            fail(
                administrator,
                registrationRequired,
                error,
                identity,
                data,
                configuration,
                pendingOwner,
                pendingPlan,
                pendingId,
                checkout,
                confirm,
                additionalPeriod,
                adminCallbackOwner,
                adminCallbackSession,
                onAdminAuthorization,
                exception
            )
        }
    } finally {
        if (requestRevision == revision.intValue) busy.value = false
    }
}
