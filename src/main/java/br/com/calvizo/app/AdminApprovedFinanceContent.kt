/*
 * Builds an admin finance screen as a single column: a header with an include button, a search and
 * filter bar, a print button, a ledger card of rows, paging buttons, a shortcut bar and a fold
 * holding the report slot. Selection, expansion and filter-menu state are passed in as
 * MutableState and shared with the filter and row composables, while every action leaves through
 * the callbacks. The selected id chosen in the ledger is matched against the visible list below to
 * decide whether the edit and refund shortcuts work.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Renders one page of entries: visible holds that page's JSON rows, and offset and hasMore
 * describe where the page sits. While busy is true, the include, print, paging and shortcut
 * actions are disabled or hidden.
 */
@Composable
internal fun adminApprovedFinanceContent(
    busy: Boolean,
    visible: List<JSONObject>,
    shortcutVisible: Boolean,
    selected: MutableState<String>,
    expanded: MutableState<String>,
    filterMenu: MutableState<Boolean>,
    query: String,
    offset: Int,
    hasMore: Boolean,
    scheme: ColorScheme,
    green: Color,
    edge: Color,
    ink: Color,
    muted: Color,
    mint: Color,
    filter: String,
    onQuery: (String) -> Unit,
    onFilter: (String) -> Unit,
    onSearch: () -> Unit,
    onNew: () -> Unit,
    onPrint: () -> Unit,
    onEditManual: ((JSONObject) -> Unit)?,
    onRefundManual: ((JSONObject) -> Unit)?,
    onOpenUser: (String, String) -> Unit,
    report: @Composable ColumnScope.() -> Unit,
    details: @Composable ColumnScope.(JSONObject) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("GESTÃO DO APLICATIVO", color = muted, fontSize = 9.sp, letterSpacing = 1.sp)
                    Text("Financeiro", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                DriveMaxButton(onNew, enabled = !busy) { Text("Incluir") }
            }
        }
        Text(
            "Recebimentos e conciliação por usuário.",
            color = muted,
            fontSize = 13.sp,
        )
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The call returns a content function, which runs at once with this box's scope as its
            // receiver; the filter menu's open state lives in the shared filterMenu value.
            AdminApprovedFinanceFilters(
                onSearch = onSearch,
                busy = busy,
                scheme = scheme,
                green = green,
                edge = edge,
                query = query,
                onQuery = onQuery,
                filterMenu = filterMenu,
                filter = filter,
                ink = ink,
                onFilter = onFilter,
            )(this)
        }
        DriveMaxOutlinedButton(
            onClick = onPrint,
            enabled = !busy,
            shape = RoundedCornerShape(9.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Text("Imprimir / PDF da página", color = ink)
        }
        AluminiumCard(
            modifier = Modifier.fillMaxWidth().testTag("admin-finance-ledger"),
        ) {
            // Rows write the selected and expanded ids into the shared states, so a click here
            // recomposes this screen and changes selectedItem below.
            AdminApprovedFinanceRows(visible, edge, muted, busy, mint, selected, green, expanded, ink, onOpenUser, details)(this)
        }
        // The paging row is shown only when some page exists besides this one; with offset 0 and
        // hasMore false it is left out entirely.
        if (offset > 0 || hasMore) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AdminSmallAction("Anterior", !busy && offset > 0, onPrevious)
                AdminSmallAction("Próxima", !busy && hasMore, onNext)
            }
        }
        // singleOrNull gives null when no visible row has the selected id, for example after a
        // filter hides it, and also when two visible rows share that id, so either case turns off
        // edit and refund.
        val selectedItem = visible.singleOrNull { admText(it, "id") == selected.value }
        // Only recorded manual entries that did not come from a PIX payment can be edited or refunded.
        val selectedEntry = selectedItem?.takeIf {
            admText(it, "source") == "manual" &&
                admText(it, "status") == "recorded" &&
                !admText(it, "reference").startsWith("manual-pix:")
        }
        // The edit and refund buttons are enabled only when an editable entry is selected and the
        // matching callback is not null. Their click handlers check both again, so a stale click
        // becomes a no-op.
        PageShortcutR361(
            listOf(
                PageShortcutActionR361("include", "Incluir", Icons.Outlined.Add, !busy, onClick = onNew),
                PageShortcutActionR361("edit", "Alterar", Icons.Outlined.Edit, !busy && selectedEntry != null && onEditManual != null, onClick = { selectedEntry?.let { onEditManual?.invoke(it) } }),
                PageShortcutActionR361("refund", "Estornar", Icons.Outlined.Undo, !busy && selectedEntry != null && onRefundManual != null, danger = true, onClick = { selectedEntry?.let { onRefundManual?.invoke(it) } }),
            ),
            "Ações do financeiro", scopeKey = "admin-finance:${LocalMenuOwner.current}",
            visible = shortcutVisible && !busy,
        )
        // This note is static text; the filtering and printing it describes happen in the filter
        // and print callbacks.
        Text(
            "Situação e contagem filtram somente esta página. A impressão inclui os registros carregados e identifica seu escopo.",
            color = muted,
            fontSize = 10.sp,
        )
        // The caller's report slot is passed straight through as the fold's content.
        AdminFold(
            "Relatórios e totais",
            "Período e conciliação",
            false,
            content = report,
        )
    }
}
