/*
 * Runs one sandbox checkout attempt: starts it on the IO dispatcher, raises AuthFailure unless the
 * rules allow opening it, then stores its id and opens it in the browser if current accepts this
 * run's stamp. A closed sandbox checkout records its order id and a status notice, other
 * exceptions go to fail, and cancellation is rethrown. Failure reporting and clearing busy happen
 * only while stamp equals the current revision, so a superseded run leaves that state alone.
 */
package br.com.calvizo.app

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runProviderPaymentTest(
    stamp: Int,
    expected: String,
    browser: BrowserCheckoutLauncher,
    repository: PaymentRepository,
    request: PaymentCheckoutRequest,
    activity: Activity?,
    currentRevision: State<Int>,
    owner: MutableState<String>,
    guard: MutableState<() -> Boolean>,
    resumed: MutableState<Boolean>,
    orderId: MutableState<String>,
    notice: MutableState<String>,
    onAuthorizationLost: () -> Unit,
    enabled: MutableState<Boolean>,
    result: MutableState<JSONObject?>,
    busy: MutableState<Boolean>
) {
    try {
        val checkout = withContext(Dispatchers.IO) {
            startSandboxCheckout(repository, request)
        }
        if (!ProviderPaymentTestRules.canOpen(checkout)) {
            throw AuthFailure("A verificação não está disponível.")
        }
        if (current(activity, currentRevision, owner, guard, resumed, stamp, expected)) {
            orderId.value = checkout.id
            // The browser receives the same currency check as a callback.
            browser.open(checkout) {
                current(activity, currentRevision, owner, guard, resumed, stamp, expected)
            }
        }
    } catch (error: PaymentCheckoutClosed) {
        if (current(activity, currentRevision, owner, guard, resumed, stamp, expected) &&
            error.environment == "sandbox"
        ) {
            orderId.value = error.orderId
            notice.value =
                "${PaymentRules.status(error.orderStatus, "sandbox")}. Consulte a verificação antes de continuar."
        }
    } catch (error: CancellationException) {
        // Rethrown before the generic catch so that coroutine cancellation is not reported as a
        // failure.
        throw error
    } catch (error: Exception) {
        if (stamp == currentRevision.value) {
            fail(onAuthorizationLost, notice, enabled, owner, result, error)
        }
    } finally {
        if (stamp == currentRevision.value) {
            busy.value = false
        }
    }
}
