package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Runs one complete server validation for the supplied repositories and UI state.
 *
 * Cancellation is rethrown; any other failure clears the loaded data and is reported through
 * [adminWorkspaceFailure]. The busy flag is cleared on every path.
 */
internal suspend fun validateAdmin(
    revision: Int,
    onValidationStarted: () -> Unit,
    commercialSession: AdminCommercialSessionMemory,
    onState: (AuthView) -> Unit,
    checkedRevision: MutableIntState,
    authorized: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    selectedId: MutableState<String>,
    pending: MutableState<AdminMutation?>,
    reconciliation: MutableState<JSONObject?>,
    form: MutableState<String>,
    page: MutableState<JSONObject?>,
    report: MutableState<JSONObject?>,
    successMessage: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    repository: AuthRepository,
    adminOwner: MutableState<String>,
    section: MutableState<String>,
    api: AdminRepository,
    appliedQuery: MutableState<String>,
    offset: MutableIntState,
    overviewDate: LocalDate,
    appliedYear: MutableIntState,
    appliedFirst: MutableIntState,
    appliedLast: MutableIntState
) {
    /*
     * Any superseding validation immediately invalidates the previous grant and
     * clears private administrative data before the new request is made.
     */
    if (checkedRevision.intValue != revision) {
        authorized.value = false
        selected.value = null
        selectedId.value = ""
        pending.value = null
        reconciliation.value = null
        form.value = ""
        page.value = null
        report.value = null
        successMessage.value = ""
        // The revision is recorded only after the wipe, so repeat calls for the same revision keep
        // the loaded data.
        checkedRevision.intValue = revision
    }
    // For an unchanged revision the grant stays while the server is asked (the open panels stay
    // put); only its answer keeps it, and a failed check drops it.
    onValidationStarted()
    busy.value = true
    message.value = ""
    try {
        val auth = try {
            withContext(Dispatchers.IO) { repository.inspect() }
        } catch (error: CancellationException) {
            // CancellationException is an Exception, so it must be caught first. Otherwise a
            // cancelled check would invalidate the commercial session as if the server had refused
            // it.
            throw error
        } catch (error: Exception) {
            // A failed session check drops the remembered commercial session and the grant.
            commercialSession.invalidate()
            authorized.value = false
            throw error
        }
        // The session is revalidated only after inspect returned without throwing.
        commercialSession.revalidate(auth)
        authorized.value = auth.administrator
        adminOwner.value = PaymentRules.owner(auth.email)
        onState(auth)
        if (!authorized.value) {
            page.value = null
            selected.value = null
            report.value = null
            selectedId.value = ""
            pending.value = null
            reconciliation.value = null
            form.value = ""
            message.value = "Acesso restrito ao SuperAdmin com senha e Google Authenticator."
        } else {
            /* The commercial and reports sections do not use the list page. */
            page.value = if (section.value in setOf("commercial", "reports")) {
                null
            } else {
                withContext(Dispatchers.IO) {
                    fetchWorkspace(api, section, appliedQuery, offset)
                }
            }
            /* Overview loads its own report; accounts, finance and reports share the finance report. */
            when (section.value) {
                "overview" -> report.value = withContext(Dispatchers.IO) { fetchOverviewReport(api, overviewDate) }
                "accounts", "finance", "reports" ->
                    report.value = withContext(Dispatchers.IO) {
                        fetchAppliedReport(api, appliedYear, appliedFirst, appliedLast)
                    }
            }
            // A blank id skips the reload and leaves the selection as it is.
            if (selectedId.value.isNotBlank()) {
                selected.value = withContext(Dispatchers.IO) { fetchDetail(api, selectedId) }
            }
        }
    } catch (error: CancellationException) {
        // Cancellation keeps whatever was loaded and skips the failure report. The finally block
        // still clears busy.
        throw error
    } catch (error: Exception) {
        // A failure after some loads succeeded must not leave a partial mix of new and stale data
        // on screen.
        page.value = null
        selected.value = null
        report.value = null
        adminWorkspaceFailure(
            commercialSession,
            onState,
            message,
            authorized,
            page,
            report,
            selected,
            selectedId,
            pending,
            reconciliation,
            form,
            error
        )
    } finally {
        busy.value = false
    }
}

/**
 * Shows a failure of the workspace: AuthFailure supplies its own safe text; of other exceptions only
 * an IllegalArgumentException (a failed require) shows its message, everything else the generic
 * connection text. An unauthorized or forbidden answer ends the admin session: every piece of
 * loaded admin data is cleared before a fresh AuthView is handed back.
 */
internal fun adminWorkspaceFailure(
    commercialSession: AdminCommercialSessionMemory,
    onState: (AuthView) -> Unit,
    message: MutableState<String>,
    authorized: MutableState<Boolean>,
    page: MutableState<JSONObject?>,
    report: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    selectedId: MutableState<String>,
    pending: MutableState<AdminMutation?>,
    reconciliation: MutableState<JSONObject?>,
    form: MutableState<String>,
    error: Exception
) {
    message.value = (error as? AuthFailure)?.safeMessage
        ?: error.message?.takeIf { error is IllegalArgumentException }
        ?: "Não foi possível concluir. Confira sua conexão."
    if (error is AuthFailure && error.status in setOf(401, 403)) {
        commercialSession.invalidate()
        authorized.value = false
        page.value = null
        report.value = null
        selected.value = null
        selectedId.value = ""
        pending.value = null
        reconciliation.value = null
        form.value = ""
        onState(AuthView())
    }
}
