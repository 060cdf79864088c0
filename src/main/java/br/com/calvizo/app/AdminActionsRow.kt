/*
 * Shows four admin buttons, all disabled while busy: three open a form whose kind depends on the
 * current section, and the fourth applies the search.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun FlowRowScope.AdminActionsRow(section: MutableState<String>, busy: MutableState<Boolean>, entry: MutableState<JSONObject>, form: MutableState<String>, selected: MutableState<JSONObject?>, query: MutableState<String>, appliedQuery: MutableState<String>, offset: MutableIntState, refresh: MutableIntState) {
    AdminSmallAction("Incluir", !busy.value) { showForm(busy, entry, form, if (section.value == "users") "create" else if (section.value == "accounts") "account" else "receipt-new") }
    // Enabled only with a selected row outside finance, and the non-null assertion relies on that
    // same check; the form is seeded from the row's user object.
    AdminSmallAction("Alterar", !busy.value && selected.value != null && section.value != "finance") { showForm(busy, entry, form, if (section.value == "accounts") "account" else "edit", selected.value!!.getJSONObject("user")) }
    AdminSmallAction("Excluir", !busy.value && selected.value != null && section.value != "finance") { showForm(busy, entry, form, if (section.value == "accounts") "account-cancel" else "delete-user") }
    // Copies the typed query into the applied one, resets the offset to 0 and increments the
    // refresh counter.
    AdminSmallAction("Pesquisar", !busy.value) { appliedQuery.value = query.value; offset.intValue = 0; refresh.intValue += 1 }
}
