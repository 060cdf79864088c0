package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun AdminFold(
    title: String,
    summary: String,
    initiallyOpen: Boolean = false,
    onToggle: (() -> Unit)? = null,
    controlled: Boolean = false,
    requestOpenSequence: Int = 0,
    content: @Composable ColumnScope.() -> Unit
) {
    // A controlled fold shows its content directly, without the card header.
    if (controlled) {
        if (initiallyOpen) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
        }
        return
    }
    var localOpen by rememberCollapsedMenu("admin-fold", title)
    val open = if (controlled) initiallyOpen else localOpen
    // Each bump of requestOpenSequence above zero forces the fold open again, even after the user
    // closed it; the default of zero leaves the remembered state alone.
    LaunchedEffect(requestOpenSequence) { if (requestOpenSequence > 0) localOpen = true }
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = { localOpen = !open },
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
                    Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                AdminIcon(if (open) "−" else "+")
            }
        }
        if (open) content()
    }
}

@Composable
fun AdminSmallAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    DriveMaxOutlinedButton(
        enabled = enabled,
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    ) { adminCompactText(label) }
}

@Composable
private fun AdminReportPeriod(
    year: MutableState<String>, first: MutableIntState, last: MutableIntState,
    appliedYear: MutableIntState, appliedFirst: MutableIntState, appliedLast: MutableIntState,
    busy: MutableState<Boolean>, message: MutableState<String>, refresh: MutableIntState, initiallyOpen: Boolean = false
) {
    // The summary shows the applied period, not the draft fields; the applied months are 1-based
    // (1..12) and index the 0-based month list.
    AdminFold("Período do relatório", "${adminMonths[appliedFirst.value - 1]} a ${adminMonths[appliedLast.value - 1]} · ${appliedYear.value}", initiallyOpen = initiallyOpen) {
        AdminTextField("Ano", adminDraftYear(year), { year.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value)
        AdminThreeDropdowns("Mês inicial", adminMonths, first, !busy.value, "Último mês", adminMonths, last, !busy.value, "Visualizar", {
            val y = adminCleanYear(year.value)
            // Equal months are accepted as a one-month period. On either error only the message
            // changes, so the previous applied period and report stay in place.
            if (y == null) message.value = "Use um ano entre 2000 e 2100." else if (last.value < first.value) message.value = "O mês final não pode ser anterior ao inicial." else {
                // Applied values change only after both checks pass, and the refresh bump comes
                // last so the reload reads the new period.
                appliedYear.value = y; appliedFirst.value = first.value; appliedLast.value = last.value; refresh.value++
            }
        })
    }
}

// Switches to the chosen section and closes the section menu.
private fun adminWorkspaceSelectSection(value: String, menuExpanded: MutableState<Boolean>, changeSection: (String) -> Unit) {
    changeSection(value)
    menuExpanded.value = false
}

// Open the entry form that fits the current section.
private fun entryReceiptNew(showForm: (String) -> Unit) { showForm("receipt-new") }
/**
 * Any section other than users or accounts, including an empty one, opens the new-receipt form.
 */
private fun entryBySection(section: String, showForm: (String) -> Unit) { showForm(if (section == "users") "create" else if (section == "accounts") "account" else "receipt-new") }
private fun entryUserOrAccount(section: String, showForm: (String) -> Unit) { showForm(if (section == "users") "create" else "account") }
/**
 * Every section except accounts maps to user deletion.
 */
private fun entryCancel(section: String, showForm: (String) -> Unit) { showForm(if (section == "accounts") "account-cancel" else "delete-user") }

// Drops the current authorization and loaded data, then starts a new validation.
private fun AdminCommercialSessionMemory.revalidate(
    onValidationStarted: () -> Unit,
    authorized: MutableState<Boolean>,
    page: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    report: MutableState<JSONObject?>,
    refresh: MutableIntState,
) {
    // State is cleared before the refresh bump, so the new validation never sees the old
    // authorization or data.
    authorized.value = false
    page.value = null
    selected.value = null
    report.value = null
    invalidate()
    onValidationStarted()
    refresh.value++
}

private fun adminWorkspaceRequesterChanged(
    sessions: AdminCommercialSessionMemory,
    requesterUuid: MutableState<String?>,
    authorized: MutableState<Boolean>,
    checkedRevision: MutableIntState,
    page: MutableState<JSONObject?>,
    report: MutableState<JSONObject?>,
    selected: MutableState<JSONObject?>,
    selectedId: MutableState<String>,
    pending: MutableState<AdminMutation?>,
    reconciliation: MutableState<JSONObject?>,
    form: MutableState<String>,
) {
    // An id that fails validId becomes null and is handled like having no requester.
    val accepted = EffectiveAccessRuntime.current().userId?.takeIf(AdminRules::validId)
    // The same accepted id returns early, so loaded pages, selection and any pending change
    // survive recomposition.
    if (accepted == requesterUuid.value) return
    requesterUuid.value = accepted
    authorized.value = false
    // -1 clears the checked revision together with the authorization.
    checkedRevision.value = -1
    page.value = null
    report.value = null
    selected.value = null
    selectedId.value = ""
    pending.value = null
    reconciliation.value = null
    form.value = ""
    sessions.invalidate()
}
