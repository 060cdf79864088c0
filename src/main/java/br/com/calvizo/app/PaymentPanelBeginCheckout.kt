/*
 * Starts or resumes a payment checkout for a panel whose state lives in Compose state holders
 * passed in by the caller. paymentBeginCheckout checks its guards, picks or reuses a request id,
 * clears the messages and marks the panel busy. It then runs one repository call on Dispatchers.IO
 * and passes the result to paymentOpen, or the exception to paymentClosed or paymentFail.
 * continueCheckout skips the repository and passes an existing checkout straight to paymentOpen,
 * routing errors the same way. Both record the revision counter before launching and only act on
 * the outcome, or clear busy, while that counter is unchanged, so outcomes from an older revision
 * are dropped.
 */
package br.com.calvizo.app

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Payment panel code that starts a checkout, runs the request on a background dispatcher and routes
// the outcome to the open, closed or failure handlers. It also holds two text helpers and the step
// that resumes an existing checkout.
// Members used here but declared elsewhere:
//   fun revisionOf(revision: MutableIntState): Int
//   fun checkedRevisionOf(checkedRevision: MutableIntState): Int
//   fun identityOf(identity: MutableState<PaymentSession?>): PaymentSession?
//   fun manualUiSessionOf(manualUiSession: MutableState<() -> Boolean>): () -> Boolean
//   fun isBusy(busy: MutableState<Boolean>): Boolean
//   fun setBusy(busy: MutableState<Boolean>, value: Boolean)
//   fun setError(error: MutableState<String>, value: String)
//   fun setNotice(notice: MutableState<String>, value: String)
//   fun configurationOf(configuration: MutableState<JSONObject?>): JSONObject?
//   fun setCheckout(checkout: MutableState<PaymentCheckout?>, value: PaymentCheckout)
//   fun setConfirm(confirm: MutableState<Boolean>, value: Boolean)
//   fun setRegistrationRequired(registrationRequired: MutableState<Boolean>, value: Boolean)
//   fun pendingOwnerOf(pendingOwner: MutableState<String?>): String?
//   fun setPendingOwner(pendingOwner: MutableState<String?>, value: String)
//   fun pendingPlanOf(pendingPlan: MutableState<String?>): String?
//   fun setPendingPlan(pendingPlan: MutableState<String?>, value: String)
//   fun pendingIdOf(pendingId: MutableState<String?>): String?
//   fun setPendingId(pendingId: MutableState<String?>, value: String)
// By name only: paymentOpen, paymentClosed, paymentFail

private fun paymentBeginCheckout(
    plan: String?,
    environment: String,
    scope: CoroutineScope,
    identity: MutableState<PaymentSession?>,
    busy: MutableState<Boolean>,
    checkedRevision: MutableIntState,
    revision: MutableIntState,
    manualUiSession: MutableState<() -> Boolean>,
    configuration: MutableState<JSONObject?>,
    pendingOwner: MutableState<String?>,
    pendingPlan: MutableState<String?>,
    pendingId: MutableState<String?>,
    error: MutableState<String>,
    notice: MutableState<String>,
    confirm: MutableState<Boolean>,
    registrationRequired: MutableState<Boolean>,
    repository: PaymentRepository,
    checkout: MutableState<PaymentCheckout?>,
    administrator: Boolean,
    opener: PaymentCheckoutOpener,
    returnOwner: MutableState<String>,
    returnOrderId: MutableState<String>,
    activity: Activity,
    refreshAccess: () -> Unit,
    additionalPeriod: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    adminCallbackOwner: String,
    adminCallbackSession: () -> Boolean,
    onAdminAuthorization: (Boolean) -> Unit,
    deliberateAdditionalPeriod: Boolean
) {
    // A null plan or a missing owner returns before any state is touched, so nothing is shown to
    // the user.
    val currentPlan = plan ?: return
    val owner = identityOf(identity)?.owner ?: return
    // The panel must be idle, the checked revision must equal the current revision, and the manual
    // UI session lambda must return true; a failed check returns silently without setting an
    // error.
    if (isBusy(busy) ||
        checkedRevisionOf(checkedRevision) != revisionOf(revision) ||
        !manualUiSessionOf(manualUiSession)()
    ) {
        return
    }
    // A missing configuration object counts as not configured, because the null-safe optBoolean
    // result is compared with true.
    if (!PaymentAudienceRules.canPurchase(
            environment,
            configurationOf(configuration)?.optBoolean("configured") == true
        )
    ) {
        return
    }
    // Reuse the pending request id only for the same owner and plan.
    if (pendingOwnerOf(pendingOwner) != owner ||
        pendingPlanOf(pendingPlan) != currentPlan ||
        !PaymentRules.validRequest(pendingIdOf(pendingId))
    ) {
        // A new UUID is stored whenever the owner or plan changes or the stored id fails
        // validRequest. For example, retrying the same plan keeps the old id, while switching from
        // one plan to another gets a fresh one.
        setPendingOwner(pendingOwner, owner)
        setPendingPlan(pendingPlan, currentPlan)
        setPendingId(pendingId, UUID.randomUUID().toString())
    }
    // The block above has already set pendingId when needed, so this return only satisfies the
    // nullable type.
    val requestId = pendingIdOf(pendingId) ?: return
    val request = PaymentCheckoutRequest(requestId, currentPlan, owner)
    // This snapshot is compared with the live revision after the call, in the catch block and in
    // finally.
    val requestRevision = revisionOf(revision)
    // These resets happen before launch, so the busy flag and the cleared messages apply at once,
    // while the request is still running.
    setBusy(busy, true)
    setError(error, "")
    setNotice(notice, "")
    setConfirm(confirm, false)
    setRegistrationRequired(registrationRequired, false)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // The order of the branches matters: deliberateAdditionalPeriod wins even in the
                // local environment. Only the final createCheckout branch is called without the
                // request id.
                when {
                    deliberateAdditionalPeriod -> repository.createAdditionalPeriod(
                        requestId,
                        currentPlan,
                        owner
                    )
                    environment == "local" -> repository.createLocalCheckout(
                        requestId,
                        currentPlan,
                        owner
                    )

                    else -> repository.createCheckout(currentPlan, owner)
                }
            }
            // If the revision changed while the request was running, the result is discarded: no
            // checkout is stored and paymentOpen is not called.
            if (requestRevision == revisionOf(revision)) {
                setCheckout(checkout, result)
                setNotice(notice, "Preencha os dados na página de pagamento para continuar.")
                paymentOpen(
                    administrator, opener, error, returnOwner, returnOrderId, activity, revision,
                    checkedRevision, identity, manualUiSession, result, owner, requestRevision
                )
            }
        } catch (exception: Exception) {
            // Cancellation is rethrown so it propagates instead of being shown as a payment
            // failure; finally still runs.
            if (exception is CancellationException) throw exception
            if (requestRevision == revisionOf(revision)) {
                // A PaymentCheckoutClosed exception goes to paymentClosed with true as its last
                // argument, and every other exception goes to paymentFail. Both calls run only for
                // the matching revision.
                if (exception is PaymentCheckoutClosed) {
                    paymentClosed(
                        administrator, refreshAccess, pendingOwner, pendingPlan, pendingId, checkout,
                        confirm, additionalPeriod, error, notice, revision, exception, true
                    )
                } else {
                    paymentFail(
                        administrator, registrationRequired, error, identity, data, configuration,
                        pendingOwner, pendingPlan, pendingId, checkout, confirm, additionalPeriod,
                        adminCallbackOwner, adminCallbackSession, onAdminAuthorization, exception
                    )
                }
            }
        } finally {
            // Busy is cleared only by a launch whose revision still matches. For example, if
            // requestRevision is 4 and the revision has become 5, this launch leaves busy as it
            // is.
            if (requestRevision == revisionOf(revision)) {
                setBusy(busy, false)
            }
        }
    }
}

/**
 * Returns english when en is true, otherwise pt; the Portuguese text is the second argument.
 */
private fun paymentTitle(en: Boolean, pt: String, english: String): String = if (en) english else pt

/**
 * Makes the same choice as paymentTitle, but here the flag is named english and the English text
 * is the parameter en. Callers pass the Portuguese text first in both helpers.
 */
private fun paymentCopy(english: Boolean, pt: String, en: String): String = if (english) en else pt

// Marks the panel busy and resumes work on an existing checkout for the signed-in owner.
private fun continueCheckout(
    scope: CoroutineScope,
    identity: MutableState<PaymentSession?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    revision: MutableIntState,
    repository: PaymentRepository,
    result: PaymentCheckout,
    administrator: Boolean,
    opener: PaymentCheckoutOpener,
    returnOwner: MutableState<String>,
    returnOrderId: MutableState<String>,
    activity: Activity,
    checkedRevision: MutableIntState,
    manualUiSession: MutableState<() -> Boolean>,
    refreshAccess: () -> Unit,
    pendingOwner: MutableState<String?>,
    pendingPlan: MutableState<String?>,
    pendingId: MutableState<String?>,
    checkout: MutableState<PaymentCheckout?>,
    confirm: MutableState<Boolean>,
    additionalPeriod: MutableState<Boolean>,
    notice: MutableState<String>,
    registrationRequired: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    configuration: MutableState<JSONObject?>,
    adminCallbackOwner: String,
    adminCallbackSession: () -> Boolean,
    onAdminAuthorization: (Boolean) -> Unit
) {
    // Without a signed-in owner the function does nothing, and busy and error stay unchanged.
    val owner = identityOf(identity)?.owner
    if (owner != null) {
        setBusy(busy, true)
        setError(error, "")
        // The revision is read after busy is set, and the check inside the launch also catches a
        // revision change between scheduling the coroutine and running it.
        val requestRevision = revisionOf(revision)
        scope.launch {
            try {
                if (requestRevision == revisionOf(revision)) {
                    paymentOpen(
                        administrator, opener, error, returnOwner, returnOrderId, activity, revision,
                        checkedRevision, identity, manualUiSession, result, owner, requestRevision
                    )
                }
            } catch (exception: Exception) {
                // Exceptions from paymentOpen follow the same closed-or-fail routing as in
                // paymentBeginCheckout, again only for the matching revision.
                if (requestRevision == revisionOf(revision)) {
                    if (exception is PaymentCheckoutClosed) {
                        paymentClosed(
                            administrator, refreshAccess, pendingOwner, pendingPlan, pendingId, checkout,
                            confirm, additionalPeriod, error, notice, revision, exception, true
                        )
                    } else {
                        paymentFail(
                            administrator, registrationRequired, error, identity, data, configuration,
                            pendingOwner, pendingPlan, pendingId, checkout, confirm, additionalPeriod,
                            adminCallbackOwner, adminCallbackSession, onAdminAuthorization, exception
                        )
                    }
                }
            } finally {
                // As in paymentBeginCheckout, only a launch that still matches the current
                // revision clears busy.
                if (requestRevision == revisionOf(revision)) {
                    setBusy(busy, false)
                }
            }
        }
    }
}
