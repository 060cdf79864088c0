/*
 * Runs one checkout attempt for a payment panel item: it verifies the checkout, then opens it only
 * if no newer request has changed the revision. A closed checkout goes to the closed handler and
 * any other failure goes to the failure handler, while cancellation is rethrown. On every exit the
 * busy flag is cleared, but only when this request is still current, so a stale attempt never
 * unblocks a newer one.
 */
package br.com.calvizo.app

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The caller passes the revision it read when starting; it is checked against the live counter
 * after each suspension.
 */
suspend fun paymentPanelCheckout(
    requestRevision: Int,
    owner: String,
    repository: PaymentRepository,
    item: JSONObject,
    revision: MutableIntState,
    administrator: Boolean,
    opener: PaymentCheckoutOpener,
    error: MutableState<String>,
    returnOwner: MutableState<String>,
    returnOrderId: MutableState<String>,
    activity: Activity?,
    checkedRevision: MutableIntState,
    identity: MutableState<PaymentSession?>,
    manualUiSession: MutableState<(() -> Boolean)?>,
    checkout: MutableState<PaymentCheckout?>,
    refreshAccess: () -> Unit,
    pendingOwner: MutableState<String?>,
    pendingPlan: MutableState<String?>,
    pendingId: MutableState<String?>,
    confirm: MutableState<Boolean>,
    additionalPeriod: MutableState<Boolean>,
    notice: MutableState<String?>,
    registrationRequired: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    configuration: MutableState<JSONObject>,
    adminCallbackOwner: String?,
    adminCallbackSession: (() -> Boolean)?,
    onAdminAuthorization: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
) {
    try {
        try {
            // Verification runs on Dispatchers.IO so the caller's dispatcher is not held while it
            // completes.
            val verified = withContext(Dispatchers.IO) { verifiedCheckout(repository, item, owner) }
            // A newer request has replaced this one; its result is ignored.
            if (requestRevision != paymentPanelRevision(revision)) return
            openPaymentCheckout(
                administrator,
                opener,
                error,
                returnOwner,
                returnOrderId,
                activity,
                revision,
                checkedRevision,
                identity,
                manualUiSession,
                verified,
                owner,
                requestRevision,
            )
        } catch (exception: Exception) {
            // Rethrowing cancellation keeps coroutine cancellation working instead of reporting it
            // as a payment failure.
            if (exception is CancellationException) throw exception
            // A stale request's failure is dropped so it cannot overwrite the error state of a
            // newer request.
            if (requestRevision != paymentPanelRevision(revision)) return
            when (exception) {
                is PaymentCheckoutClosed -> {
                    // The closed handler is told whether the closed order is the one still held: a
                    // matching id gives true, while a null checkout or a different id gives false.
                    val current = checkoutValue(checkout)
                    onPaymentCheckoutClosed(
                        administrator,
                        refreshAccess,
                        pendingOwner,
                        pendingPlan,
                        pendingId,
                        checkout,
                        confirm,
                        additionalPeriod,
                        error,
                        notice,
                        revision,
                        exception,
                        current?.id == exception.orderId,
                    )
                }
                else -> onPaymentFailed(
                    administrator, registrationRequired, error, identity, data, configuration, pendingOwner, pendingPlan, pendingId,
                    checkout, confirm, additionalPeriod, adminCallbackOwner, adminCallbackSession, onAdminAuthorization, exception,
                )
            }
        }
    } finally {
        if (requestRevision == paymentPanelRevision(revision)) setPaymentPanelBusy(busy, false)
    }
}
