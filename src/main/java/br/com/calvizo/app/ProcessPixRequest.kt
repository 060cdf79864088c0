/*
 * Loads one order by id on the IO dispatcher and stores it only if the request is still current.
 * Cancellation is rethrown, other errors are passed to fail with the screen state, and busy is
 * cleared at the end.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Results of a request only apply while it is still the current revision.
internal suspend fun processPixRequest(
    request: Int,
    repository: ManualPixAdminRepository,
    id: String,
    currentRevision: State<Int>,
    resumed: MutableState<Boolean>,
    located: MutableState<ManualPixAdminOrder?>,
    onAuthorizationLost: () -> Unit,
    message: MutableState<String>,
    page: MutableState<ManualPixAdminPage?>,
    supported: MutableState<Boolean>,
    configured: MutableState<Boolean>,
    retry: MutableState<ManualPixAdminCommand?>,
    action: MutableState<String>,
    selected: MutableState<ManualPixAdminOrder?>,
    bankReference: MutableState<String>,
    amount: MutableState<String>,
    checked: MutableState<Boolean>,
    formError: MutableState<String>,
    reason: MutableState<String>,
    reviewCorrection: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) { try {
    // The IO dispatcher keeps the repository call off the caller's thread.
    val order = withContext(Dispatchers.IO) { fetchOrder(repository, id) }
    // For example, if request 3 finishes after the revision has moved to 4, or while resumed is
    // false, the order is dropped.
    if (request == currentRevision.value && resumed.value) {
        located.value = order
    }
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    if (request == currentRevision.value) {
        fail(onAuthorizationLost, message, page, located, supported, configured, retry, action, selected, bankReference, amount, checked, formError, reason, reviewCorrection, error)
    }
} finally {
    // This is checked so that a superseded request cannot clear busy while a newer request is
    // still running.
    if (request == currentRevision.value) busy.value = false
} }
