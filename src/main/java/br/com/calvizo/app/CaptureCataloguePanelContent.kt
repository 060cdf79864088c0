package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The captured-cards page: app and period filters, the page of cards with their selection, and the actions on the chosen ones. */
@Composable
internal fun CaptureCataloguePanelContent(
    width: Dp,
    chosen: List<OfferCaptureRecord>,
    owner: String?,
    validDates: Boolean,
    activeData: CaptureCatalogueLoad,
    capturedRuns: List<OfferCaptureRecord>,
    pageState: OfferCaptureGroupingRules.Page,
    onBack: () -> Unit,
    selectedApp: MutableState<String>,
    selected: MutableState<Set<String>>,
    page: MutableIntState,
    filters: MutableState<Boolean>,
    appliedFrom: MutableState<String>,
    appliedUntil: MutableState<String>,
    from: MutableState<String>,
    until: MutableState<String>,
    visibleKeys: Set<String>,
    actionMenu: MutableState<Boolean>,
    uncertain: MutableState<Boolean>,
    working: MutableState<Boolean>,
    status: MutableState<String?>,
    label: (OfferCaptureRecord) -> String,
    counted: (OfferCaptureRecord) -> Boolean,
    openImage: (OfferCaptureRecord) -> Unit,
    chooseDate: (String, (String) -> Unit) -> Unit,
    begin: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = if (width > 600.dp) 48.dp else 16.dp, vertical = 12.dp),
        Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("Voltar") }
            Text("Cartões de Ofertas", style = MaterialTheme.typography.titleLarge)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("com.ubercab.driver" to "Uber", "com.app99.driver" to "99").forEach { (pkg, name) ->
                FilterChip(selectedApp.value == pkg, { selectedApp.value = pkg; page.intValue = 0 }, { Text(name) })
            }
            TextButton({ filters.value = !filters.value }) { Text("Filtros") }
        }
        if (filters.value) {
            listOf(from to "De (dd/mm/aaaa hh:mm)", until to "Até (dd/mm/aaaa hh:mm)").forEach { (field, name) ->
                OutlinedTextField(field.value, { field.value = it }, Modifier.fillMaxWidth(), label = { Text(name) }, singleLine = true,
                    trailingIcon = { TextButton({ chooseDate(field.value) { field.value = it } }) { Text("Escolher") } })
            }
            if (!validDates) Text("Período inválido.", color = MaterialTheme.colorScheme.error)
            Row {
                TextButton({ appliedFrom.value = from.value; appliedUntil.value = until.value; page.intValue = 0 }, enabled = validDates) { Text("Aplicar período") }
                TextButton({ from.value = ""; until.value = ""; appliedFrom.value = ""; appliedUntil.value = ""; page.intValue = 0 }) { Text("Limpar") }
            }
        }
        if (activeData.failed) Text("Não foi possível carregar os cartões.", color = MaterialTheme.colorScheme.error)
        if (activeData.partial) Text("Lista parcial: alguns registros não puderam ser lidos.", style = MaterialTheme.typography.bodySmall)
        if (activeData.financeFailed || uncertain.value) Text("Contabilização não confirmada. Reabra a lista antes de lançar.", style = MaterialTheme.typography.bodySmall)
        status.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${chosen.size} selecionado(s)", Modifier.weight(1f))
            TextButton({ selected.value = if (selected.value.containsAll(visibleKeys)) selected.value - visibleKeys else selected.value + visibleKeys }, enabled = visibleKeys.isNotEmpty()) {
                Text("Selecionar todos")
            }
            TextButton({ actionMenu.value = !actionMenu.value }, enabled = chosen.isNotEmpty() && !working.value) { Text("Ações") }
        }
        if (actionMenu.value) Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf("save" to "Salvar PDF", "print" to "Imprimir", "count" to "Contabilizar", "uncount" to "Descontabilizar", "delete" to "Excluir").forEach { (kind, name) ->
                TextButton({ actionMenu.value = false; begin(kind) }) { Text(name) }
            }
        }
        if (capturedRuns.isEmpty()) Text("Nenhum cartão salvo neste período.")
        capturedRuns.subList(pageState.from, pageState.until).forEach { row ->
            val id = OfferCaptureCatalogueRules.key(row)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp), Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(id in selected.value, { checked -> selected.value = if (checked) selected.value + id else selected.value - id })
                        Text(label(row), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        if (counted(row)) Icon(Icons.Default.CheckCircle, "Contabilizado", tint = Color(0xFF1976D2))
                    }
                    CaptureCatalogueThumbnail(row, owner)
                    TextButton({ openImage(row) }) { Text("Abrir imagem") }
                }
            }
        }
        if (pageState.count > 1) Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ page.intValue = pageState.index - 1 }, enabled = pageState.hasPrevious) { Text("Anterior") }
            Text("${pageState.index + 1} / ${pageState.count}")
            TextButton({ page.intValue = pageState.index + 1 }, enabled = pageState.hasNext) { Text("Próxima") }
        }
    }
}
