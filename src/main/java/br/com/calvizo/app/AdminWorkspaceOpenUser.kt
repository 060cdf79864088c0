/*
 * Loads one user's detail in two stages that share the busy flag. The public entry guards and
 * raises busy, then a private suspend overload fetches on the IO dispatcher and writes into the
 * shared Compose states. Every write after the fetch is tied to the revision captured at call
 * time, so a reply arriving after checkedRevision has changed leaves all state alone, busy
 * included.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opens a user from the workspace's lists and cards: ignored while busy or for an id AdminRules
 * rejects; otherwise busy is set and the detail loads for the revision the workspace checked.
 */
internal fun adminWorkspaceOpenUser(
    revision: Int,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    api: AdminRepository,
    checkedRevision: MutableIntState,
    authorized: MutableState<Boolean>,
    selectedId: MutableState<String>,
    selected: MutableState<JSONObject?>,
    detailTab: MutableState<String>,
    commercialSession: AdminCommercialSessionMemory,
    onState: (AuthView) -> Unit,
    page: MutableState<JSONObject?>,
    report: MutableState<JSONObject?>,
    pending: MutableState<AdminMutation?>,
    reconciliation: MutableState<JSONObject?>,
    form: MutableState<String>,
    id: String,
    tab: String = "summary",
) {
    // An id that fails AdminRules.validId returns before busy or the message is touched, so
    // nothing is fetched.
    if (busy.value || !AdminRules.validId(id)) return
    // Busy is raised synchronously, before the coroutine starts, so a second open in the same
    // frame sees it and is dropped.
    busy.value = true
    message.value = ""
    // The revision handed over here is the one compared after the fetch; it is not read again from
    // checkedRevision.
    scope.launch { adminWorkspaceOpenUser(revision, id, tab, api, checkedRevision, authorized, selectedId, selected, detailTab, commercialSession, onState, message, page, report, pending, reconciliation, form, busy) }
}

/**
 * The result only lands if the revision still matches and access is still granted, and then
 * selectedId, selected and detailTab change together.
 */
private suspend fun adminWorkspaceOpenUser(
    requestRevision: Int,
    id: String,
    tab: String,
    api: AdminRepository,
    checkedRevisionDelegate: MutableIntState,
    authorizedDelegate: MutableState<Boolean>,
    selectedIdDelegate: MutableState<String>,
    selectedDelegate: MutableState<JSONObject?>,
    detailTabDelegate: MutableState<String>,
    commercialSession: AdminCommercialSessionMemory,
    onState: (AuthView) -> Unit,
    messageDelegate: MutableState<String>,
    pageDelegate: MutableState<JSONObject?>,
    reportDelegate: MutableState<JSONObject?>,
    pendingDelegate: MutableState<AdminMutation?>,
    reconciliationDelegate: MutableState<JSONObject?>,
    formDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
) {
    try {
        val result = withContext(Dispatchers.IO) { fetchUserDetail(api, id) }
        // Ignore responses that belong to an outdated request or arrive after access was revoked
        if (checkedRevisionDelegate.intValue == requestRevision &&
            authorizedDelegate.value
        ) {
            selectedIdDelegate.value = id
            selectedDelegate.value = result
            detailTabDelegate.value = tab
        }
    } catch (exception: Exception) {
        // A failure from a stale request is dropped, so a newer request's message and state are
        // not reset by it.
        if (checkedRevisionDelegate.intValue == requestRevision)
            adminWorkspaceFailure(
                commercialSession,
                onState,
                messageDelegate,
                authorizedDelegate,
                pageDelegate,
                reportDelegate,
                selectedDelegate,
                selectedIdDelegate,
                pendingDelegate,
                reconciliationDelegate,
                formDelegate,
                exception,
            )
    } finally {
        // Only the request whose revision still matches clears busy; otherwise busy is left as the
        // newer state set it.
        if (checkedRevisionDelegate.intValue == requestRevision) {
            busyDelegate.value = false
        }
    }
}
