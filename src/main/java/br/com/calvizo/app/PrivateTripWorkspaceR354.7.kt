package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.collections.emptySet
import kotlin.collections.intersect

/*
 * Part of the private trip workspace screen. This section draws the records
 * list: it groups entries by trip, filters them by the chosen period, sorts
 * and selects rows, and shows the action capsules and confirmation dialog.
 *
 * Declared elsewhere in the class:
 *   PrivateTripRecordsR354Money(en: Boolean, total: Double): String
 */
@Composable
private fun PrivateTripRecordsR354(
    allQuotes: List<PrivateTripQuote>,
    entries: List<PrivateTripEntry>,
    adjustments: List<WalletAdjustmentR359>,
    onNew: () -> Unit,
    onOpen: (PrivateTripQuote, Boolean) -> Unit,
    canDelete: (PrivateTripQuote) -> Boolean,
    onDelete: (PrivateTripQuote) -> Boolean,
    onPrint: (List<PrivateTripQuote>, Map<String, PrivateTripEntry>, Map<String, List<PrivateTripEntry>>) -> Unit
) {
    // The selection is not saveable, so it is lost on recreation, while the mode and dates
    // survive.
    val selectedQuoteIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val dateMode = rememberSaveable { mutableStateOf("quote") }
    val pickerFromAt = rememberSaveable { mutableStateOf<Long?>(null) }
    val pickerUntilAt = rememberSaveable { mutableStateOf<Long?>(null) }
    val queryFromAt = rememberSaveable { mutableStateOf<Long?>(null) }
    val queryUntilAt = rememberSaveable { mutableStateOf<Long?>(null) }
    val pendingDelete = remember { mutableStateOf<List<PrivateTripQuote>?>(null) }
    val result = remember { mutableStateOf("") }
    // Entries without a trip id are grouped under their own id, so each one stands as a trip of
    // its own.
    val splitByTrip = entries.groupBy { it.tripId ?: it.id }
    val receipts = PrivateTripReceiptCollectionR355.inPeriod(entries, queryFromAt.value, queryUntilAt.value, adjustments)
    // Only receipt mode limits entries to the applied period. Quote mode keeps every entry, so
    // printing sends each trip's full history.
    val receiptByTrip = if (dateMode.value == "receipt") receipts.byTrip else splitByTrip
    val en = LocalAppLanguage.current == "en"
    val relevant = if (dateMode.value == "receipt") {
        // Every trip with receipts in the period is listed. A trip id with no matching quote gets
        // a placeholder whose createdAt is its earliest confirmation and whose amount is the sum
        // of its receipts. Deleted quotes can appear here, because the lookup does not filter
        // them.
        receiptByTrip.map { (id, rows) ->
            allQuotes.firstOrNull { it.id == id } ?: PrivateTripQuote(
                id = id, createdAtDayStartMillis = 0, createdAtMonth = "legacy",
                createdAt = rows.minOf { it.confirmedAt }, referencePrice = emptyMap(),
                passengerName = "Viagem particular · registro anterior", passengerPhone = "",
                plannedAmount = 0.0, kilometers = 0.0, amount = rows.sumOf { it.amount }, null, false, true
            )
        }
    } else {
        // Quote mode hides deleted quotes. Both bounds are inclusive, and a null bound leaves that
        // side open.
        allQuotes.filterNot { it.deleted }.filter { quote ->
            val f = queryFromAt.value
            val u = queryUntilAt.value
            (f == null || quote.createdAt >= f) && (u == null || quote.createdAt <= u)
        }
    }.sortedByDescending {
        // Receipt mode puts the trip with the most recent confirmation first. Quote mode puts the
        // most recent quote first.
        if (dateMode.value == "receipt") receiptByTrip[it.id]?.maxOf { row -> row.confirmedAt } else it.createdAt
    }
    val activeIds = relevant.map { it.id }.toSet()
    // Actions work only on visible rows, even if the stored set still holds hidden ids.
    val selected = relevant.filter { selectedQuoteIds.value.contains(it.id) }
    val financeSealedIds = PrivateTripPaymentRulesR354.finalizedTripIds(entries)
    // Keyed on the listed ids, this drops selections for rows a new filter has hidden.
    LaunchedEffect(relevant.map { it.id }) { selectedQuoteIds.value = selectedQuoteIds.value.intersect(activeIds) }
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Sua Viagem", style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Minha agenda", style = MaterialTheme.typography.titleMedium)
            DriveMaxButton(onClick = onNew) { DriveMaxEmpty("Novo") }
        }
        SettingsChoice(
            "Controlar período por",
            listOf("quote" to "Data do orçamento", "receipt" to "Data do recebimento"),
            dateMode.value
        ) { dateMode.value = it; selectedQuoteIds.value = emptySet() }
        AgendaDateTimeField("De", pickerFromAt.value, { pickerFromAt.value = it })
        AgendaDateTimeField("Até", pickerUntilAt.value, { pickerUntilAt.value = it })
        Row {
            TextButton(
                onClick = {
                    pickerFromAt.value = null
                    pickerUntilAt.value = null
                    queryFromAt.value = null
                    queryUntilAt.value = null
                    selectedQuoteIds.value = emptySet()
                }
            ) { DriveMaxEmpty("Limpar") }
            // The pickers take effect only when applied here. The button stays disabled while both
            // bounds are set and the start is after the end.
            DriveMaxButton(
                onClick = {
                    queryFromAt.value = pickerFromAt.value
                    queryUntilAt.value = pickerUntilAt.value
                    selectedQuoteIds.value = emptySet()
                },
                enabled = pickerFromAt.value == null || pickerUntilAt.value == null ||
                    pickerFromAt.value!! <= pickerUntilAt.value!!
            ) { DriveMaxEmpty("Aplicar") }
        }
        Text(
            if (dateMode.value == "receipt") "Recebido confirmado no período" else "Valor orçado · não é receita recebida",
            style = MaterialTheme.typography.labelMedium
        )
        // Quote mode totals planned amounts, not received money.
        DisplayAmountLine(PrivateTripRecordsR354Money(en, if (dateMode.value == "receipt") receipts.total else relevant.sumOf { it.plannedAmount }))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With an empty list the box stays unchecked. Checking it selects exactly the visible
            // ids.
            Checkbox(
                checked = relevant.isNotEmpty() && relevant.all { selectedQuoteIds.value.contains(it.id) },
                onCheckedChange = { selectedQuoteIds.value = if (it) activeIds else emptySet() }
            )
            Text("Selecionar todos · ${relevant.size} registros")
        }
        for (quote in relevant) {
            RefinedCard {
                // In receipt mode a row shows only the receipts confirmed within the applied
                // period.
                val amount = if (dateMode.value == "receipt") receiptByTrip[quote.id].orEmpty().sumOf { it.amount } else quote.plannedAmount
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = selectedQuoteIds.value.contains(quote.id),
                        onCheckedChange = { checked ->
                            selectedQuoteIds.value = if (checked) selectedQuoteIds.value + quote.id else selectedQuoteIds.value - quote.id
                        }
                    )
                    TextButton(onClick = { onOpen(quote, financeSealedIds.contains(quote.id)) }) { Text(quote.passengerName) }
                }
                DisplayAmountLine(PrivateTripRecordsR354Money(en, amount))
            }
        }
        if (relevant.isEmpty()) Text("Nenhum registro neste período.")
        AgendaCapsules(
            listOf(
                AgendaCapsule("Incluir", Icons.Default.Add, onClick = onNew),
                AgendaCapsule("Alterar", Icons.Default.Edit, selected.size == 1 && !selected.single().deleted) {
                    onOpen(selected.single(), true)
                },
                AgendaCapsule("Excluir", Icons.Default.Delete, selected.isNotEmpty() && selected.all { !it.deleted && canDelete(it) }, destructive = true) {
                    // The rule is checked again at click time, and the current selection is kept
                    // for the dialog.
                    if (selected.all { !it.deleted && canDelete(it) }) pendingDelete.value = selected
                },
                AgendaCapsule("Imprimir", Icons.Default.Print, selected.isNotEmpty()) {
                    // Latest entry of each chosen trip
                    val latest = selected.mapNotNull { quote ->
                        receiptByTrip[quote.id]?.maxByOrNull { it.confirmedAt }?.let { quote.id to it }
                    }.toMap()
                    // Trips without entries are absent from the latest map.
                    onPrint(selected, latest, receiptByTrip)
                },
                AgendaCapsule(
                    "Contabilizar",
                    Icons.Default.CheckCircle,
                    selected.size == 1 && !selected.single().deleted && !financeSealedIds.contains(selected.single().id)
                ) { onOpen(selected.single(), true) }
            ),
            "Menu dos orçamentos · arraste para mover",
            false,
            true
        )
        if (result.value.isNotBlank()) Text(result.value, style = MaterialTheme.typography.bodySmall)
    }
    // Confirming checks each target again, and onDelete runs only when the item is still not
    // deleted and canDelete allows it. Only deletions that return true are counted, so the message
    // can report fewer than the dialog listed.
    pendingDelete.value?.let { targets ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val removed = targets.count { !it.deleted && canDelete(it) && onDelete(it) }
                        selectedQuoteIds.value = emptySet()
                        result.value = "$removed registro(s) retirado(s) da agenda."
                        pendingDelete.value = null
                    }
                ) { Text("Excluir") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }) { Text("Cancelar") }
            },
            title = { Text("Excluir registros?") },
            text = {
                Text("Retira ${targets.size} registro(s) da agenda. Os recebimentos e estornos existentes permanecem nas Finanças.")
            }
        )
    }
}
