/*
 * Renders a filtered list of finance items, tracking which row is selected and which is expanded,
 * and hands all of it to adminApprovedFinanceContent. Selection and expansion are state keyed on
 * the items list, so a new list resets both, while a filter change only re-checks them against the
 * visible rows. Search, paging, printing and per-row edit or refund actions are left to caller
 * callbacks.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONObject

@Composable
fun AdminApprovedFinance(
    items: List<JSONObject>,
    busy: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    onSearch: () -> Unit,
    filter: String,
    onFilter: (String) -> Unit,
    onNew: () -> Unit,
    onPrint: () -> Unit,
    offset: Int,
    hasMore: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenUser: (String, String) -> Unit,
    onEditManual: ((JSONObject) -> Unit)? = null,
    onRefundManual: ((JSONObject) -> Unit)? = null,
    shortcutVisible: Boolean = true,
    details: @Composable ColumnScope.(JSONObject) -> Unit,
    report: @Composable ColumnScope.() -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val green = scheme.primary
    val mint = scheme.primaryContainer
    val edge = scheme.outlineVariant
    val ink = scheme.onSurface
    val muted = scheme.onSurfaceVariant
    // Recomputed on every recomposition; only rows matching the current filter are shown and can
    // be selected.
    val visible = items.filter { AdminFinanceRules.matches(it, filter) }
    // Not keyed, so the filter menu's open flag survives a new items list.
    val filterMenu = remember { mutableStateOf(false) }
    // Keyed on items, so a new list resets selection to the first item's id, or to empty text when
    // the list is empty.
    val selectedState = remember(items) { mutableStateOf(items.firstOrNull()?.admText("id").orEmpty()) }
    var selected by selectedState
    // Empty text means no row is expanded; this too is reset whenever items changes.
    val expandedState = remember(items) { mutableStateOf("") }
    var expanded by expandedState
    // Keep the selection and the expanded row pointing at rows that are still visible
    LaunchedEffect(visible.map { it.admText("id") }) {
        // For example, if the filter hides the selected row, selection moves to the first visible
        // row, or to empty text when none remain.
        if (visible.none { it.admText("id") == selected }) selected = visible.firstOrNull()?.admText("id").orEmpty()
        if (visible.none { it.admText("id") == expanded }) expanded = ""
    }

    MaterialTheme(colorScheme = scheme) {
        // Makes ink the default content color for everything inside unless a child overrides it.
        CompositionLocalProvider(LocalContentColor provides ink) {
            // The state holders themselves are passed, not their values, so the content can change
            // the selection, expansion and menu flag.
            adminApprovedFinanceContent(
                busy = busy,
                visible = visible,
                shortcutVisible = shortcutVisible,
                selected = selectedState,
                expanded = expandedState,
                filterMenu = filterMenu,
                query = query,
                offset = offset,
                hasMore = hasMore,
                scheme = scheme,
                green = green,
                edge = edge,
                ink = ink,
                muted = muted,
                mint = mint,
                filter = filter,
                onQuery = onQuery,
                onFilter = onFilter,
                onSearch = onSearch,
                onNew = onNew,
                onPrint = onPrint,
                onEditManual = onEditManual,
                onRefundManual = onRefundManual,
                onOpenUser = onOpenUser,
                report = report,
                details = details,
                onPrevious = onPrevious,
                onNext = onNext,
            )
        }
    }
}
