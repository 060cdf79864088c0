/*
 * Renders one admin user card from a JSON user record: the name, email, plan label and a row of
 * tab shortcuts. The class holds the workspace state holders and passes them, with the record's
 * user_id, to adminWorkspaceOpenUser. Both the name click and each shortcut use that one call, so
 * every entry point opens the user the same way. The name click is disabled while busy is true,
 * and the shortcuts receive !busy.value as well. The card reads the record but never writes to it
 * or to any state holder itself.
 */
package br.com.calvizo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the card's JSON record, the revision it was rendered with and the mutable states it shares
 * with the admin workspace; it only forwards those states to the opening call.
 */
internal class AdminUserCardContent(
    private val item: JSONObject,
    private val revision: Int,
    private val scope: CoroutineScope,
    private val api: AdminRepository,
    private val commercialSession: AdminCommercialSessionMemory,
    private val onState: (AuthView) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val checkedRevision: MutableIntState,
    private val authorized: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
    private val selected: MutableState<JSONObject?>,
    private val detailTab: MutableState<String>,
    private val page: MutableState<JSONObject?>,
    private val report: MutableState<JSONObject?>,
    private val pending: MutableState<AdminMutation?>,
    private val reconciliation: MutableState<JSONObject?>,
    private val form: MutableState<String>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Stacks the record's fields top to bottom, 5 dp apart, inside 12 dp of padding.
        Column(

            Modifier.padding(12.dp),

            verticalArrangement = Arrangement.spacedBy(5.dp),

        ) {

            // A blank full_name falls back to a placeholder for a registration still being
            // confirmed, translated into the current LocalAppLanguage.
            Text(

                admText(item, "full_name").ifBlank { UiStrings.translate("Cadastro em confirmação", LocalAppLanguage.current) },

                fontWeight = FontWeight.Bold,

                modifier = Modifier.clickable(enabled = !busy.value) {
                    // Unlike the shortcut buttons, this call passes no tab argument, so it opens
                    // the user without naming a tab.
                    adminWorkspaceOpenUser(
                        revision,
                        scope,
                        busy,
                        message,
                        api,
                        checkedRevision,
                        authorized,
                        selectedId,
                        selected,
                        detailTab,
                        commercialSession,
                        onState,
                        page,
                        report,
                        pending,
                        reconciliation,
                        form,
                        admText(item, "user_id"),
                    )
                },

            )

            Text(admText(item, "email"), style = MaterialTheme.typography.bodySmall)

            // The plan is read from the nested access object; when access is absent,
            // adminPlanLabel receives an empty string. The fully qualified name calls the app's
            // own Text rather than Material's.
            br.com.calvizo.app.Text(adminPlanLabel(item.optJSONObject("access")?.let { admText(it, "plan") }.orEmpty()), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)

            // FlowRow lets the shortcut buttons wrap onto further lines when the card is too
            // narrow to hold them in one row.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                content = { AdminUserFlowContent(
                    revision,
                    scope,
                    api,
                    commercialSession,
                    onState,
                    item,
                    busy,
                    message,
                    checkedRevision,
                    authorized,
                    selectedId,
                    selected,
                    detailTab,
                    page,
                    report,
                    pending,
                    reconciliation,
                    form,
                ) },
            )

        }
    }
}

/** The user card's shortcuts: each opens the user's profile on one of its tabs. */
@Composable
private fun FlowRowScope.AdminUserFlowContent(
    revision: Int,
    scope: CoroutineScope,
    api: AdminRepository,
    commercialSession: AdminCommercialSessionMemory,
    onState: (AuthView) -> Unit,
    item: JSONObject,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    checkedRevision: MutableIntState,
    authorized: MutableState<Boolean>,
    selectedId: MutableState<String>,
    selected: MutableState<JSONObject?>,
    detailTab: MutableState<String>,
    page: MutableState<JSONObject?>,
    report: MutableState<JSONObject?>,
    pending: MutableState<AdminMutation?>,
    reconciliation: MutableState<JSONObject?>,
    form: MutableState<String>,
) {
    // Each pair maps the tab key sent to adminWorkspaceOpenUser to the label shown on its button,
    // and the list order sets the button order.
    listOf("account" to "Conta", "payments" to "Pagamentos", "access" to "Acessos", "vouchers" to "Vouchers").forEach { (tab, label) ->
        AdminSmallAction(label, !busy.value) {
            // Forwards the same state holders as the name click, plus the tab key; for example,
            // the Pagamentos button opens the user with tab "payments".
            adminWorkspaceOpenUser(revision, scope, busy, message, api, checkedRevision, authorized, selectedId, selected, detailTab, commercialSession, onState, page, report, pending, reconciliation, form, admText(item, "user_id"), tab)
        }
    }
}
