/*
 * Prints a report only after checking again, on the IO dispatcher, that the session is still an
 * administrator. The refreshed AuthView goes to onState before that check, so the UI reflects it
 * whatever the outcome. Every failure, including a refused print, goes through
 * adminWorkspaceFailure.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun adminWorkspacePrintChecked(
    onState: (AuthView) -> Unit,
    context: Context,
    title: String,
    lines: List<String>,
    repository: AuthRepository,
    commercialSession: AdminCommercialSessionMemory,
    messageDelegate: MutableState<String>,
    authorizedDelegate: MutableState<Boolean>,
    pageDelegate: MutableState<JSONObject?>,
    reportDelegate: MutableState<JSONObject?>,
    selectedDelegate: MutableState<JSONObject?>,
    selectedIdDelegate: MutableState<String>,
    pendingDelegate: MutableState<AdminMutation?>,
    reconciliationDelegate: MutableState<JSONObject?>,
    formDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
) {
    try {
        val current = withContext(Dispatchers.IO) { repository.inspect() }
        onState(current)
        if (!current.administrator)
            // Throwing instead of returning sends a refused print through the same catch, so
            // losing access resets workspace state like any other failure.
            throw AuthFailure("Acesso restrito ao SuperAdmin com senha e Google Authenticator.", 403)
        AdminPrinting.print(context, title, lines)
    } catch (exception: Exception) {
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
        // There is no revision check here, so busy is cleared whatever changed while the inspect
        // call ran.
        busyDelegate.value = false
    }
}
