/*
 * Renders one page of admin list results from a JSON page's "items" array, as finance entries or
 * user cards, followed by previous/next paging. The class is built from the screen's shared state
 * holders. It reads the section and status filter from them, and row actions write back to them:
 * receipt forms open through showForm, linked users open through adminWorkspaceOpenUser, and
 * paging moves offset by 25. The busy flag disables the paging and linked-user actions while it is
 * set.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdminWorkspaceColumnContent(
    private val data: JSONObject,
    private val statusFilter: MutableState<String>,
    private val section: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val entry: MutableState<JSONObject>,
    private val form: MutableState<String>,
    private val revision: Int,
    private val scope: CoroutineScope,
    private val api: AdminRepository,
    private val commercialSession: AdminCommercialSessionMemory,
    private val onState: (AuthView) -> Unit,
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
    private val offset: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
            // Tests the raw items, before the status filter below is applied.
            if (admRows(data, "items").isEmpty()) Text("Nenhum registro encontrado.")

            // Elvis binds tighter than ==, so the blocked flag (taken from "access", or else from
            // the item's own "blocked") is compared with whether the filter is "Bloqueados nesta
            // página". Any other filter that is not "all" keeps only unblocked items.
            admRows(data, "items")
                // Finance entries and the "all" filter skip the blocked-state check.
                .filter { item ->
                    statusFilter.value == "Todas as situações" ||
                        section.value == "finance" ||
                        item.optJSONObject("access")?.optBoolean(
                            "blocked", item.optBoolean("blocked")
                        ) ?: item.optBoolean("blocked") == (statusFilter.value == "Bloqueados nesta página")
                }
                .forEach { item ->
                if (section.value == "finance") {
                    // Only manually entered receipts get edit and void actions. Each callback is
                    // remembered per item and opens the form in "receipt-edit" or "void" mode.
                    if (admText(item, "source") == "manual") {
                        AdminReceiptRow(
                            item,
                            busy.value,
                            remember(item) { { showForm(busy, entry, form, "receipt-edit", item) } },
                            remember(item) { { showForm(busy, entry, form, "void", item) } },
                        )
                    } else {
                        // Gateway payments are read-only here. AdminRules.money formats
                        // amount_cents, and the environment and status labels come from
                        // PaymentRules.
                        AdminFold(
                            "${AdminRules.money(item.optLong("amount_cents"))} · Mercado Pago",
                            "${PaymentRules.environmentLabel(admText(item, "environment"))} · ${
                                PaymentRules.status(admText(item, "status"), admText(item, "environment"))
                            }",
                        ) { AdminWorkspaceFoldContent(item) }
                    }
                    // Offered only when user_id passes AdminRules.validId, and it opens that user
                    // directly on the "payments" tab.
                    admText(item, "user_id").takeIf { AdminRules.validId(it) }?.let { id ->
                        AdminSmallAction("Abrir usuário vinculado", !busy.value, remember(
                            revision, scope, api, commercialSession, onState, id,
                        ) {
                            { adminWorkspaceOpenUser(
                            revision, scope, busy, message, api, checkedRevision, authorized,
                            selectedId, selected, detailTab, commercialSession, onState, page, report,
                            pending, reconciliation, form, id, "payments",
                        ) }
                        })
                    }
                } else {
                    // Non-finance sections show each item as a user card. AdminUserCardContent
                    // returns content that is then invoked with the card's column scope.
                    AluminiumCard(Modifier.fillMaxWidth()) {
                        AdminUserCardContent(
                            item, revision, scope, api, commercialSession, onState, busy, message,
                            checkedRevision, authorized, selectedId, selected, detailTab, page, report,
                            pending, reconciliation, form,
                        )(this)
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Steps back 25 and clamps at zero, so offset 10 becomes 0, not -15. It is
                // disabled at offset 0.
                AdminSmallAction(
                    "Anterior",
                    !busy.value && offset.intValue > 0,
                    remember { { offset.intValue = (offset.intValue - 25).coerceAtLeast(0) } },
                )
                // Enabled only when the page reports has_more; offset 25 becomes 50.
                AdminSmallAction(
                    "Próxima",
                    !busy.value && data.optBoolean("has_more"),
                    remember { { offset.intValue = offset.intValue + 25 } },
                )
            }
    }
}

/** The read-only details of a gateway payment in the list; its bank record changes only by reconciliation or refund. */
@Composable
private fun AdminWorkspaceFoldContent(item: JSONObject) {
    Text(admText(item, "email"), style = MaterialTheme.typography.bodySmall)
    PaymentValidity(item)
    // Fixed note shown for every gateway payment, whatever its status.
    Text("Registro bancário preservado; alterações por conciliação/estorno.", style = MaterialTheme.typography.bodySmall)
}
