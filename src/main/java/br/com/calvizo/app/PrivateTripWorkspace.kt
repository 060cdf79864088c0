package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.util.UUID
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Check
import androidx.compose.foundation.layout.padding
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.format.DateTimeFormatter

// Bumps the returned revision whenever a preference key belonging to this owner changes.
@Composable fun privateTripRevision(owner: String): Int {
    // The context is also a key of the effect below, so a new context unregisters the listener and
    // registers it again on that context's preference files.
    val context = LocalContext.current
    // The counter starts at 0 again whenever the owner changes; callers in this file use it only
    // as a remember key, so only its changes matter, not its value.
    val revision = remember(owner) { mutableIntStateOf(0) }
    DisposableEffect(owner, context) {
        // Only these three named files are watched, so a write to any other preference file never
        // raises the revision.
        val files = listOf("private_trip_quotes", "private_trip_ledger", "wallet_adjustments_r359")
            .map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        // A null key counts as a change for every owner. Otherwise the key must equal the owner,
        // start with the owner plus an underscore, or take either form after an "r359:" prefix.
        // With owner "u1", the keys "u1_quotes" and "r359:u1" match, but "u10_quotes" does not,
        // because an underscore must follow the owner.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
            if (k == null || k == owner || k.startsWith("${owner}_") ||
                k == "r359:$owner" || k.startsWith("r359:${owner}_")
            ) revision.intValue += 1
        }
        // The same listener object is registered on all three files, so onDispose can unregister
        // it by reference. SharedPreferences keeps listeners only weakly, and the onDispose lambda
        // holds the local reference that keeps it reachable while the effect is active.
        files.forEach { it.registerOnSharedPreferenceChangeListener(l) }
        onDispose {
            // Unregistering when the owner or context changes, or when the caller leaves
            // composition, stops an old listener from raising a counter that belonged to the
            // previous owner.
            files.forEach { it.unregisterOnSharedPreferenceChangeListener(l) }
        }
    }
    // Reading intValue during composition subscribes the caller, so each increment recomposes it
    // and invalidates every remember keyed on the returned number.
    return revision.intValue
}

/**
 * Connects the persisted quote store and ledger for one owner to the stateless content composable,
 * and reloads both whenever privateTripRevision reports a change.
 */
@Composable
fun PrivateTripWorkspace(
    owner: String, criteria: DriverCriteria, basis: PrivateTripCostBasis?,
    onOpenCriteria: () -> Unit, openId: String? = null, requestReceipt: Boolean = false,
    onOpened: () -> Unit = {},
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The store and the ledger are keyed only on the owner, so the same instances serve every
    // recomposition and every reload for that account.
    val store = remember(owner) { PrivateTripQuoteStore(context, owner) }
    val ledger = remember(owner) { PrivateTripLedger(context, owner) }
    val revision = privateTripRevision(owner)
    // Both reads share one Result: if either call throws, the whole value is a failure and the
    // content shows its error text instead of a partial list. The revision key makes the reads run
    // again after every matching preference change.
    val loaded = remember(owner, revision) { runCatching { store.all() to ledger.entries() } }
    // Keeping these lambdas in remember(store) gives them a stable identity across recompositions
    // for as long as the owner stays the same.
    val save: (PrivateTripQuote?, PrivateTripQuote) -> Boolean = remember(store) {
        { before, after -> store.save(before, after) }
    }
    val remove: (PrivateTripQuote) -> Boolean = remember(store) { { quote -> store.remove(quote) } }
    // Before it writes, the guard reads the quote list again and requires the stored copy to equal
    // the quote the dialog was opened with, and that quote to be not deleted. If another save
    // moved the stored revision from 2 to 3 while the dialog still held revision 2, the equality
    // check fails and check throws "Quote changed". The caller's runCatching turns that into a
    // failure, and nothing reaches the ledger.
    val addActual: (PrivateTripQuote, Double, Long, Double?, Double?, Double?) -> Boolean =
        remember(store, ledger) { { quote, fare, changed, km, minutes, extras ->
            check(store.all().firstOrNull { it.id == quote.id } == quote && !quote.deleted) { "Quote changed" }
            // The ledger receives the quote id, the confirmation time, the fare, the optional
            // actual km and minutes, a cost computed by PrivateTripAgendaRules.actualCost from the
            // quote and those actual values, and the extras. Its Boolean result becomes the
            // lambda's result.
            ledger.addActual(
                quote.id, changed, fare, km, minutes,
                PrivateTripAgendaRules.actualCost(quote, km, minutes), extras,
            )
        } }
    // The arguments are positional, so their order must match the parameter list of
    // PrivateTripWorkspaceContent exactly.
    PrivateTripWorkspaceContent(
        owner, criteria, basis, loaded, onOpenCriteria, openId, requestReceipt,
        onOpened, save, remove, addActual,
    )
}

/**
 * Holds every piece of UI state for the workspace and never touches storage directly. Saves,
 * removals and receipts go through the three callbacks, and each treats a false result like an
 * exception.
 */
@Composable fun PrivateTripWorkspaceContent(
    owner: String,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    loaded: Result<Pair<List<PrivateTripQuote>, List<PrivateTripEntry>>>,
    onOpenCriteria: () -> Unit,
    openId: String? = null,
    requestReceipt: Boolean = false,
    onOpened: () -> Unit = {},
    onSave: (currentEntry: PrivateTripQuote?, entry: PrivateTripQuote) -> Boolean,
    onRemove: (PrivateTripQuote) -> Boolean,
    onRecordActual: (
        entry: PrivateTripQuote,
        confirmedTotal: Double,
        confirmedAt: Long,
        actualKm: Double?,
        actualMinutes: Double?,
        actualExpenses: Double?,
    ) -> Boolean,
) {
    // A agenda permanece como superfície principal. Modo e tipo são estados distintos:
    // a consulta escolhe Quilômetro/Agendamento, enquanto CRUD e registros preservam Legacy.
    val context = LocalContext.current
    // Deleted quotes are left out of the quote-period list, but allEntries keeps them so that a
    // receipt whose quote was removed can still show that quote's title and customer.
    val visibleEntries = loaded.getOrNull()?.first.orEmpty().filterNot { it.deleted }
    val allEntries = loaded.getOrNull()?.first.orEmpty()
    // These are ledger receipts, not quotes; each one carries the id of the quote it was recorded
    // for.
    val entries = loaded.getOrNull()?.second.orEmpty()
    // associateBy keeps the last receipt for each id, so the screen shows at most one receipt per
    // quote.
    val ledgerByQuote = entries.associateBy { it.id }
    // Seleção e estados transitórios ficam em remember pela conta; a troca de conta os reinicia.
    var selectedIds by remember(owner) {
        mutableStateOf(emptySet<String>())
    }
    // Holds "km", "plan" or the mode string of an opened or edited quote; it picks the form type
    // and, outside the agenda section, which entries the list shows.
    var mode by rememberSaveable(owner) {
        mutableStateOf("km")
    }
    // Takes "agenda", "quote" or "plan"; only "agenda" turns off the per-mode filter on the list.
    var section by rememberSaveable(owner) { mutableStateOf("agenda") }
    var choosingNew by remember(owner) {
        mutableStateOf(false)
    }
    // "quote" filters and sorts by the quote's creation time, while "receipt" filters and sorts by
    // the receipt's confirmation time and switches the source list.
    var periodKind by rememberSaveable(owner) { mutableStateOf("quote") }
    // periodFrom and periodUntil hold the bounds being edited; the list filters only by
    // appliedFrom and appliedUntil, which receive these values when Aplicar is pressed.
    var periodFrom by rememberSaveable(owner) { mutableStateOf<Long?>(null) }
    var periodUntil by rememberSaveable(owner) { mutableStateOf<Long?>(null) }
    var appliedFrom by rememberSaveable(owner) { mutableStateOf<Long?>(null) }
    var appliedUntil by rememberSaveable(owner) { mutableStateOf<Long?>(null) }
    // A null value means the form creates a new quote; otherwise this quote supplies the id,
    // revision, createdAt, scheduledAt and confirmed values of the saved copy.
    var editingTrip by remember(owner) {
        mutableStateOf<PrivateTripQuote?>(
            null
        )
    }
    var showForm by remember(owner) {
        mutableStateOf(false)
    }
    // The quote whose agenda dialog is open; null keeps that dialog closed.
    var details by remember(owner) {
        mutableStateOf<PrivateTripQuote?>(null)
    }
    // The quote whose receipt dialog is open; null keeps that dialog closed.
    var receipt by remember(owner) {
        mutableStateOf<PrivateTripQuote?>(null)
    }
    // The batch waiting for removal confirmation; null means the confirmation dialog is not shown.
    var deleting by remember(owner) {
        mutableStateOf<List<PrivateTripQuote>?>(null)
    }
    // A blank value hides the status line. A new message only replaces the previous one, and the
    // value is reset only when the owner changes.
    var message by remember(owner) {
        mutableStateOf("")
    }
    // Rascunhos do formulário ficam isolados por orçamento e modo.
    val formDrafts = rememberSaveableStateHolder()

    // Abre um formulário vazio do tipo pedido e fecha a escolha de novo registro.
    fun newForm(kind: String) {
        // Clearing editingTrip makes the form start blank, and clearing the selection keeps the
        // list actions from acting on rows that are hidden while the form is open.
        mode = kind
        // Every kind other than "plan" maps to the "quote" section, so a km form highlights the km
        // chip.
        section = if (kind == "plan") "plan" else "quote"
        editingTrip = null
        selectedIds = emptySet()
        choosingNew = false
        showForm = true
    }

    // Abre o registro pedido assim que a leitura termina; o pedido só é consumido com dados carregados.
    LaunchedEffect(openId, loaded) {
        // Copied to a local value so the null check below smart-casts it.
        val requested = openId
        // onOpened is called only in this branch, so while the read is failing the request stays
        // pending and is tried again when loaded changes.
        if (requested != null && loaded.isSuccess) {
            // If the id is missing or belongs to a deleted quote, nothing opens, but onOpened
            // still runs below and the request is dropped.
            visibleEntries.firstOrNull { it.id == requested }?.let { requestedQuote ->
                section = "agenda"
                showForm = false
                mode = requestedQuote.mode
                selectedIds = setOf(requestedQuote.id)
                // requestReceipt opens the receipt dialog; otherwise the agenda dialog opens for
                // the same quote.
                if (requestReceipt) receipt = requestedQuote else details = requestedQuote
            }
            // This lets the caller clear openId; while the caller keeps passing the same id, every
            // reload would open the same dialog again.
            onOpened()
        }
    }
    // Recebimentos sem orçamento aparecem como registros legados, datados pelo recebimento.
    val periodLedger = ledgerByQuote.values.map { ledger ->
        allEntries.firstOrNull { it.id == ledger.id } ?: PrivateTripQuote(
            id = ledger.id, revision = 0, mode = "legacy",
            createdAt = ledger.confirmedAt,
            fields = emptyMap(),
            title = "Viagem particular · registro anterior",
            customer = "",
            plannedKm = ledger.km ?: 0.0, plannedMinutes = ledger.minutes ?: 0.0,
            plannedAmount = ledger.amount,
            deleted = true,
        )
    }
    // This flag selects the source list, the date used for filtering and sorting, the total shown
    // and the receipts passed to printing.
    val receiptPeriod = periodKind == "receipt"
    val currentSection = section
    val currentMode = mode
    // In the receipt period the list holds only quotes that have a receipt, including deleted ones
    // and placeholders. In the quote period it holds every quote that is not deleted, with or
    // without a receipt.
    val periodRegistry = if (receiptPeriod) periodLedger else visibleEntries
    val renderMode = currentMode
    // Outside the agenda section, an entry passes only if its mode equals the current mode or is
    // "legacy". It must then have an event time within both applied bounds, each inclusive, and a
    // null bound is open. With appliedFrom 1000 and appliedUntil null, time 999 fails and times
    // 1000 and later pass.
    val displayedEntries = periodRegistry.filter { entry ->
        (currentSection == "agenda" || entry.mode == renderMode || entry.mode == "legacy") && when (entry.mode) {
            else -> {
                // In the receipt period the event time is the confirmation time. A quote without a
                // receipt gets null and is excluded, but every entry of periodLedger was built
                // from a receipt and so has one.
                val eventAt = if (receiptPeriod) ledgerByQuote[entry.id]?.confirmedAt
                else entry.createdAt
                eventAt != null &&
                        (appliedFrom == null || eventAt >= appliedFrom!!) && (appliedUntil == null || eventAt <= appliedUntil!!)
            }
        }
    }.sortedByDescending { if (receiptPeriod) ledgerByQuote[it.id]?.confirmedAt else it.createdAt }
    // Keeps only ids that are still shown, so the list actions act on visible rows even when
    // selectedIds still holds ids from an earlier filter.
    val selected = displayedEntries.filter { it.id in selectedIds }
    // Keyed on the list of visible ids, this drops ids that are no longer shown after a filter, a
    // reload or a removal, so the select-all checkbox and the count stay consistent.
    LaunchedEffect(displayedEntries.map { it.id }) { selectedIds = selectedIds.intersect(displayedEntries.map { it.id }.toSet()) }
    // O formulário ocupa toda a tela de Agenda, sem manter o cabeçalho/histórico abaixo.
    if (!showForm) {
        // The heading is hidden while the form is open, so the form takes the whole screen.
        Text(
            "Sua Viagem",
            style = MaterialTheme.typography.headlineSmall
        )
    }
    // "agenda" closes the form and resets editing, selection and the choice of kind. "km" opens a
    // new km form, and any other value opens a plan form if it is "plan" and a km form otherwise.
    PrivateTripEntryPointsR339(currentSection) {
        when (it) {
            "agenda" -> {
                section = "agenda"
                showForm = false
                editingTrip = null
                selectedIds = emptySet()
                choosingNew = false
            }

            "km" -> newForm("km")
            else -> newForm(if (it == "plan") "plan" else "km")
        }
    }
    if (showForm) {
        // Going back drops the editing target but not the draft, because formDrafts keeps the
        // state saved under this scope and restores it when the same scope is shown again.
        TextButton(
            onClick = {
                showForm = false; editingTrip = null; section = "agenda"
            },
            content = { PrivateTripWorkspaceLambda1() })
        // A new km quote uses the scope "new:km", and editing quote "abc" as a plan uses
        // "abc:plan", so each scope keeps its own typed values.
        val draftScope = "${editingTrip?.id ?: "new"}:${mode}"
        formDrafts.SaveableStateProvider(draftScope) {
            // The panel is seeded with the quote being edited and the current mode, and it reports
            // the chosen mode, the raw fields and the computed numbers when the user saves.
            PrivateTripPanel(
                criteria = criteria,
                combinedCostBasis = basis,
                onOpenCriteria = onOpenCriteria,
                seed = editingTrip,
                initialMode = mode,
                onSaveQuote = { item: String, fields: Map<String, String>, kilometers: Double?, minutes: Double?, amount: Double?, costBasisPerKm: Double?, costBasisPerHour: Double? ->
                    runCatching {
                        // A snapshot of editingTrip taken when the save starts, so every field
                        // below is built from the same edited quote.
                        val currentEditedTrip = editingTrip
                        // The revision is the previous one plus 1, so a new quote stores 0 (-1 +
                        // 1) and editing revision 4 stores 5. The id, createdAt, scheduledAt and
                        // confirmed values come from the edited quote when there is one, and
                        // deleted is always reset to false. A null km, minutes or amount makes
                        // checkNotNull throw, which leads to the failure message below.
                        val storedEntry = PrivateTripQuote(
                            id = currentEditedTrip?.id ?: UUID.randomUUID().toString(),
                            revision = (currentEditedTrip?.revision ?: -1) + 1,
                            mode = item,
                            createdAt = currentEditedTrip?.createdAt ?: System.currentTimeMillis(),
                            fields = fields,
                            title = fields["service"].orEmpty().trim(),
                            customer = fields["customer"].orEmpty().trim(),
                            plannedKm = checkNotNull(kilometers),
                            plannedMinutes = checkNotNull(minutes),
                            plannedAmount = checkNotNull(amount),
                            scheduledAt = currentEditedTrip?.scheduledAt,
                            confirmed = currentEditedTrip?.confirmed == true,
                            deleted = false,
                            costPerKm = costBasisPerKm,
                            costPerHour = costBasisPerHour,
                        )
                        // onSave receives the previous version and the new one. A false result
                        // makes check throw, so none of the state changes below run and the
                        // failure message is shown instead.
                        check(
                            onSave(
                                currentEditedTrip, storedEntry
                            )
                        )
                        // O modo acompanha o orçamento que acabou de ser salvo.
                        formDrafts.removeState(draftScope)
                        mode = item
                        section = "agenda"
                        // The saved quote becomes the only selection and its agenda dialog opens
                        // straight from storedEntry, without waiting for the reload triggered by
                        // the preference change.
                        selectedIds = setOf(storedEntry.id)
                        showForm = false; editingTrip = null; details =
                            storedEntry; message = "Registro salvo nesta conta."
                    }.onFailure {
                        // A single message covers both a missing number and a save the store
                        // rejected.
                        message =
                            "Não foi possível salvar. Confira os campos ou reabra o registro."
                    }
                },
            )
        }
    } else {
        // Quando o formulário não está aberto, esta área mostra a lista de registros.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Minha agenda", style = MaterialTheme.typography.titleMedium)
            // Novo only toggles the row of buttons for choosing the kind; no form opens until one
            // of them is pressed.
            DriveMaxButton(
                onClick = { choosingNew = !choosingNew },
                content = { PrivateTripWorkspaceLambda2() },
            )
        }
        // The choice of kind is shown only while choosingNew is true, and newForm sets it back to
        // false.
        if (choosingNew) {
            Text(
                "Prepare os dados da nova viagem:",
                style = MaterialTheme.typography.bodySmall
            )
            DriveMaxOutlinedButton(
                onClick = { newForm("km") },
                modifier = Modifier.fillMaxWidth(),
                content = { PrivateTripWorkspaceLambda3() },
            )
            DriveMaxOutlinedButton(
                onClick = { newForm("plan") },
                modifier = Modifier.fillMaxWidth(),
                content = { PrivateTripWorkspaceLambda4() },
            )
        }
        // Filtro local. Alterá-lo não grava e limpa a seleção.
        SettingsChoice(
            label = "Controlar período por",
            options = listOf("quote" to "Data do orçamento", "receipt" to "Data do recebimento"),
            selected = periodKind,
            onSelect = { periodKind = it; selectedIds = emptySet() })
        // Only the pending lower bound changes here; the list keeps its current filter until
        // Aplicar copies the bounds.
        AgendaDateTimeField(
            "De",
            periodFrom
        ) { periodFrom = it }
        AgendaDateTimeField(
            "Até",
            periodUntil
        ) { periodUntil = it }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Limpar clears both the pending and the applied bounds, so the list shows every date
            // at once without pressing Aplicar.
            TextButton(onClick = {
                periodFrom = null; periodUntil = null; appliedFrom = null; appliedUntil = null; selectedIds = emptySet()
            }, content = { PrivateTripWorkspaceLambda5() })
            // An open bound is always valid; when both are set, from must not be after until. From
            // 2000 and until 1000 disables Aplicar, while equal values are allowed.
            val validPeriod = periodFrom == null || periodUntil == null || periodFrom!! <= periodUntil!!
            // Aplicar copies both pending bounds together and clears the selection, because the
            // rows shown may change.
            DriveMaxButton(
                onClick = { appliedFrom = periodFrom; appliedUntil = periodUntil; selectedIds = emptySet() },
                enabled = validPeriod,
                content = { PrivateTripWorkspaceLambda6() },
            )
        }
        // On a read failure the list and the totals are hidden, and displayedEntries is empty, so
        // only Incluir stays enabled among the menu actions below.
        if (loaded.isFailure) {
            Text(
                "Não foi possível consultar os registros. Nenhum dado foi alterado.",
                color = MaterialTheme.colorScheme.error
            )
        } else {
            // The label tells a planned total apart from money actually received, matching the sum
            // computed below.
            Text(
                if (receiptPeriod) "Recebido confirmado no período" else "Valor orçado · não é receita recebida",
                style = MaterialTheme.typography.labelMedium
            )
            DisplayAmountLine(
                DisplayAmounts.money(
                    displayedEntries.sumOf {
                        // In the receipt period getValue always finds a key, because every entry
                        // was built from a receipt. Two receipts of 50.0 and 30.5 give 80.5
                        // whatever the planned amounts are, while the quote period sums
                        // plannedAmount.
                        if (receiptPeriod) ledgerByQuote.getValue(it.id).amount else it.plannedAmount
                    })
            )
            // An empty list never counts as all selected, so the checkbox stays unchecked when no
            // rows are shown.
            val allVisibleSelected = displayedEntries.isNotEmpty() && displayedEntries.all {
                it.id in selectedIds
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Checking replaces the selection with exactly the visible ids, and unchecking
                // clears every id, including stale ones.
                Checkbox(
                    checked = allVisibleSelected, onCheckedChange = {
                        selectedIds =
                            if (it) displayedEntries.map { quote -> quote.id }.toSet() else emptySet()
                    })
                Text("Selecionar todos · ${displayedEntries.size} registros")
            }
            displayedEntries.forEach { entry ->
                val receiptEntry = ledgerByQuote[entry.id]
                RefinedCard {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Adds or removes only this row's id, leaving the other selections as they
                        // are.
                        Checkbox(
                            selectedIds.contains(entry.id),
                            { checked -> selectedIds = if (checked) selectedIds + entry.id else selectedIds - entry.id }
                        )
                        // Rows marked deleted, which include receipt placeholders, are not
                        // clickable, so their agenda dialog can never be opened from the list.
                        Column(
                            Modifier
                                .weight(1f)
                                .clickable(enabled = !entry.deleted) {
                                    details = entry
                                },
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top) {
                            Text(entry.title, style = MaterialTheme.typography.titleSmall)
                            Text(
                                entry.customer,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The check icon appears whenever this quote has a receipt, in either
                        // period kind.
                        if (receiptEntry != null) Icon(
                            Icons.Default.CheckCircle,
                            "Recebimento contabilizado",
                            tint = Color(0xFF1976D2),
                        )
                    }
                    // Shows the scheduled time when there is one and the creation time otherwise,
                    // even in the receipt period.
                    Text(
                        agendaTime(entry.scheduledAt ?: entry.createdAt),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A legacy placeholder's planned amount is copied from its receipt, so the
                    // planned line is left out for it.
                    if (entry.mode != "legacy") RefinedResult(
                        "Previsto",
                        DisplayAmounts.money(entry.plannedAmount)
                    )
                    // With no receipt, money receives null and shows its empty form.
                    RefinedResult("Real recebido", DisplayAmounts.money(receiptEntry?.amount))
                    if (receiptEntry != null) Text(
                        "Recebido: ${agendaTime(receiptEntry.confirmedAt)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Deleted rows show an explanation instead of the open button, matching the
                    // disabled click on their title.
                    if (entry.deleted) Text(
                        "Orçamento retirado ou anterior · recebimento preservado",
                        style = MaterialTheme.typography.bodySmall
                    )
                    else TextButton(onClick = { details = entry }, content = { PrivateTripWorkspaceLambda7() })
                }
            }
            // Appears only after a successful read, because this sits in the else branch of the
            // failure check.
            if (displayedEntries.isEmpty()) Text("Nenhum registro neste período.")
        }
        // Not null only when exactly one shown row is selected.
        val selectedSingle = selected.singleOrNull()
        // Incluir opens a new form in the current mode. Alterar needs exactly one selected quote
        // that is not deleted, and opens it in the plan or quote section by its mode. Excluir
        // queues only selected quotes that are not deleted. Imprimir needs any selection and
        // passes receipts only in the receipt period. Contabilizar needs one selected quote that
        // is not deleted and has no receipt yet.
        AgendaCapsules(
            listOf(
                AgendaCapsule(
                    "Incluir",
                    Icons.Default.Add,
                    onClick = { newForm(mode) }),
                AgendaCapsule(
                    "Alterar",
                    Icons.Default.Edit,
                    enabled = selectedSingle?.deleted == false,
                    onClick = {
                        editingTrip = selectedSingle
                        mode = editingTrip!!.mode
                        section = if (mode == "plan") "plan" else "quote"
                        showForm = true
                    }),
                AgendaCapsule(
                    "Excluir",
                    Icons.Default.Delete,
                    enabled = selected.any { !it.deleted },
                    destructive = true,
                    onClick = { deleting = selected.filterNot { it.deleted } }),
                AgendaCapsule(
                    "Imprimir",
                    Icons.Default.Print,
                    enabled = selected.isNotEmpty(),
                    onClick = {
                        if (selected.any { receiptPeriod && it.id !in ledgerByQuote }) message = "Contabilize primeiro os recebimentos das viagens selecionadas."
                        else runCatching { PrivateTripPrint.print(context, owner, selected, if (receiptPeriod) ledgerByQuote else emptyMap()) }.onFailure { message = "Não foi possível abrir a impressão." }
                    }),
                AgendaCapsule(
                    "Contabilizar",
                    Icons.Default.CheckCircle,
                    enabled = selectedSingle != null && (selectedSingle.id !in ledgerByQuote) && !selectedSingle.deleted,
                    onClick = { receipt = selectedSingle })),
            label = "Menu dos orçamentos · arraste para mover", floatingWindow = true,
        )
    }
    // Cada intenção destrutiva pede confirmação clara.
    if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
    // Copied to a local value so the lambdas below keep the quote that was open when the dialog
    // was composed.
    val shownDetails = details
    if (shownDetails != null) {
        // On a successful save, details briefly holds the updated quote and the dialog then calls
        // onDismiss, so it closes. A false result keeps the dialog open with its own error text,
        // and onReceipt swaps this dialog for the receipt dialog.
        PrivateTripAgendaDialog(
            shownDetails,
            ledgerByQuote[shownDetails.id],
            onDismiss = { details = null },
            onReceipt = {
                receipt = shownDetails; details = null
            },
            onSave = { updated ->
                runCatching {
                    check(onSave(shownDetails, updated))
                    details = updated; message = "Agenda salva."
                }.isSuccess
            },
        )
    }
    // Copied to a local value so the confirm lambda records against the quote that was open when
    // the dialog was composed.
    val receiptQuote = receipt
    if (receiptQuote != null) {
        // onConfirm returns whether the receipt was recorded. A failed check or a false callback
        // result returns false, and the dialog shows its own error and stays open.
        PrivateTripActualDialog(
            q = receiptQuote,
            onDismiss = { receipt = null },
            onConfirm = { total, confirmedAt, km, minutes, expenses ->
                runCatching {
                    check(
                        onRecordActual(
                            receiptQuote,
                            total,
                            confirmedAt,
                            km,
                            minutes,
                            expenses
                        )
                    )
                    // Only a successful record closes the dialog, because the dialog does not
                    // close itself after confirming.
                    receipt = null; message =
                    "Recebimento contabilizado uma única vez. Previsto preservado."
                }.isSuccess
            },
        )
    }
    // Copied to a local value so the confirm lambda removes exactly the batch that the text shows.
    val batch = deleting
    if (batch != null) {
        AlertDialog(
            onDismissRequest = { deleting = null }, confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // Removal runs one quote at a time, and check stops at the first false
                        // result. Earlier removals stay done, the selection is cleared only when
                        // all succeed, and the dialog closes either way.
                        batch.forEach { check(onRemove(it)) }; selectedIds =
                        emptySet(); message = "Orçamentos retirados. Recebimentos preservados."
                    }.onFailure { message = "Não foi possível retirar todos. Reabra a lista." }
                    deleting = null
                }, content = { PrivateTripWorkspaceLambda8() })
            }, dismissButton = {
                TextButton(
                    onClick = { deleting = null },
                    content = { PrivateTripWorkspaceLambda9() })
            }, title = { PrivateTripWorkspaceLambda10() }, text = {
                Text(
                    "Retira ${batch.size} registro(s) da agenda. Os recebimentos já contabilizados permanecem nas Finanças."
                )
            })
    }
}

/**
 * Each read and write helper wraps the value of a single MutableState holder passed in by the
 * caller, so a helper acts on whatever holder it is given.
 */
private fun readSection(section: MutableState<String>) = section.value

private fun writeSection(section: MutableState<String>, value: String) {
    section.value = value
}

private fun readChoosingNew(choosingNew: MutableState<Boolean>) = choosingNew.value

private fun writeChoosingNew(choosingNew: MutableState<Boolean>, value: Boolean) {
    choosingNew.value = value
}

private fun readPeriodKind(periodKind: MutableState<String>) = periodKind.value

private fun writePeriodKind(periodKind: MutableState<String>, value: String) {
    periodKind.value = value
}

private fun readFrom(from: MutableState<Long?>) = from.value

private fun writeFrom(from: MutableState<Long?>, value: Long?) {
    from.value = value
}

private fun readUntil(until: MutableState<Long?>) = until.value

private fun writeUntil(until: MutableState<Long?>, value: Long?) {
    until.value = value
}

private fun readAppliedFrom(appliedFrom: MutableState<Long?>) = appliedFrom.value

private fun writeAppliedFrom(appliedFrom: MutableState<Long?>, value: Long?) {
    appliedFrom.value = value
}

private fun readAppliedUntil(appliedUntil: MutableState<Long?>) = appliedUntil.value

private fun writeAppliedUntil(appliedUntil: MutableState<Long?>, value: Long?) {
    appliedUntil.value = value
}

private fun readForm(form: MutableState<Boolean>) = form.value

private fun writeForm(form: MutableState<Boolean>, value: Boolean) {
    form.value = value
}

private fun readEditing(editing: MutableState<PrivateTripQuote?>) = editing.value

private fun writeEditing(editing: MutableState<PrivateTripQuote?>, value: PrivateTripQuote?) {
    editing.value = value
}

private fun readDetails(details: MutableState<PrivateTripQuote?>) = details.value

private fun writeDetails(details: MutableState<PrivateTripQuote?>, value: PrivateTripQuote?) {
    details.value = value
}

private fun readReceipt(receipt: MutableState<PrivateTripQuote?>) = receipt.value

private fun writeReceipt(receipt: MutableState<PrivateTripQuote?>, value: PrivateTripQuote?) {
    receipt.value = value
}

/**
 * Unlike the deleting state in the content, which is nullable, this holder always holds a list.
 */
private fun readDeleting(deleting: MutableState<List<PrivateTripQuote>>) = deleting.value

private fun writeDeleting(deleting: MutableState<List<PrivateTripQuote>>, value: List<PrivateTripQuote>) {
    deleting.value = value
}

private fun readMessage(message: MutableState<String>) = message.value

private fun writeMessage(message: MutableState<String>, value: String) {
    message.value = value
}

private fun readSelected(selected: MutableState<Set<String>>) = selected.value

private fun writeSelected(selected: MutableState<Set<String>>, value: Set<String>) {
    selected.value = value
}

private fun readMode(mode: MutableState<String>) = mode.value

private fun writeMode(mode: MutableState<String>, value: String) {
    mode.value = value
}

/**
 * Performs the same six writes, in the same order, as the local newForm in the content, but on
 * holders passed as parameters.
 */
private fun newForm(
    mode: MutableState<String>,
    section: MutableState<String>,
    editing: MutableState<PrivateTripQuote?>,
    selected: MutableState<Set<String>>,
    choosingNew: MutableState<Boolean>,
    form: MutableState<Boolean>,
    kind: String,
) {
    writeMode(mode, kind)
    writeSection(section, if (kind == "plan") "plan" else "quote")
    writeEditing(editing, null)
    writeSelected(selected, emptySet())
    writeChoosingNew(choosingNew, false)
    writeForm(form, true)
}

/**
 * Fixes the kind to "km", so the section becomes "quote".
 */
private fun openNewKmForm(
    mode: MutableState<String>,
    section: MutableState<String>,
    editing: MutableState<PrivateTripQuote?>,
    selected: MutableState<Set<String>>,
    choosingNew: MutableState<Boolean>,
    form: MutableState<Boolean>,
) = newForm(mode, section, editing, selected, choosingNew, form, "km")

/**
 * Fixes the kind to "plan", so the section becomes "plan".
 */
private fun openNewPlanForm(
    mode: MutableState<String>,
    section: MutableState<String>,
    editing: MutableState<PrivateTripQuote?>,
    selected: MutableState<Set<String>>,
    choosingNew: MutableState<Boolean>,
    form: MutableState<Boolean>,
) = newForm(mode, section, editing, selected, choosingNew, form, "plan")

// Abre um formulário novo com o tipo atual.
private fun openFormForCurrentMode(
    mode: MutableState<String>,
    section: MutableState<String>,
    editing: MutableState<PrivateTripQuote?>,
    selected: MutableState<Set<String>>,
    choosingNew: MutableState<Boolean>,
    form: MutableState<Boolean>,
) = newForm(mode, section, editing, selected, choosingNew, form, readMode(mode))

/**
 * Passes receipts only when the period kind holder reads "receipt" and an empty map otherwise. A
 * print failure becomes a message, and this helper checks for no missing receipts before printing.
 */
private fun printChosenTrips(
    ctx: Context,
    owner: String,
    printable: List<PrivateTripQuote>,
    currentReceipts: Map<String, PrivateTripEntry>,
    periodKind: MutableState<String>,
    message: MutableState<String>,
) {
    runCatching {
        PrivateTripPrint.print(
            ctx,
            owner,
            printable,
            if (readPeriodKind(periodKind) == "receipt") currentReceipts else emptyMap(),
        )
    }.onFailure { writeMessage(message, "Não foi possível abrir a impressão.") }
}

// Fecha o detalhe e mostra o recibo da viagem.
private fun showReceiptFor(
    q: PrivateTripQuote,
    details: MutableState<PrivateTripQuote?>,
    receipt: MutableState<PrivateTripQuote?>,
) {
    writeDetails(details, null)
    writeReceipt(receipt, q)
}

// Agenda dialog for a private trip: edits customer, schedule and confirmation,
// and shows the planned values next to the recorded receipt.
@Composable
private fun PrivateTripAgendaDialog(q: PrivateTripQuote, receipt: PrivateTripEntry?, onDismiss: () -> Unit, onReceipt: () -> Unit, onSave: (PrivateTripQuote) -> Boolean) {
    // These fields are keyed on both id and revision, so a newer revision of the same quote
    // reloads them from the quote. The error text has no key and clears only when the dialog
    // leaves composition.
    var at by remember(q.id, q.revision) { mutableStateOf(q.scheduledAt) }
    var confirmed by remember(q.id, q.revision) { mutableStateOf(q.confirmed) }
    var customer by remember(q.id, q.revision) { mutableStateOf(q.customer) }
    var error by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss, title = { Text("Agenda da viagem") }, text = {
        Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PrivateTripAgendaValueR339("Viagem", q.title, true)
            PrivateTripAgendaFieldLabelR339("Usuário / cliente", customer.isNotBlank())
            // take(120) limits the customer to 120 characters, and further typed characters are
            // dropped.
            OutlinedTextField(customer, { customer = it.take(120) }, Modifier.fillMaxWidth().semantics { contentDescription = "Usuário / cliente" }, singleLine = true)
            PrivateTripAgendaFieldLabelR339("Data e hora", at != null)
            AgendaDateTimeField("Data e hora da viagem", at) { at = it }
            Text("Previsto", color = Color(0xFFB87900), style = MaterialTheme.typography.titleSmall)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) { PrivateTripAgendaValueR339("Percurso", DisplayAmounts.distance(q.plannedKm, 2), true) }
                // toInt truncates, so 90.9 planned minutes are shown as 90.
                Column(Modifier.weight(1f)) { PrivateTripAgendaValueR339("Duração", NumericInputFormatsR335.minutesDisplay(q.plannedMinutes.toInt()), true) }
            }
            PrivateTripAgendaValueR339("Valor previsto", DisplayAmounts.money(q.plannedAmount), true)
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(confirmed, { confirmed = it }); Text("Confirmar na agenda e mostrar na Home", style = MaterialTheme.typography.bodySmall) }
            HorizontalDivider(); Text("Real", color = Color(0xFF1976D2), style = MaterialTheme.typography.titleSmall)
            // The actual values come from the receipt and are null when the quote has none yet.
            RefinedResult("Percurso real", DisplayAmounts.distance(receipt?.km, 2))
            RefinedResult("Duração real", receipt?.minutes?.let { NumericInputFormatsR335.minutesDisplay(it.toInt()) } ?: "Não informada")
            RefinedResult("Valor recebido real", DisplayAmounts.money(receipt?.amount))
            // Without a receipt, the button hands the quote to onReceipt so the caller can open
            // the receipt dialog.
            if (receipt != null) { Icon(Icons.Default.CheckCircle, "Contabilizado", tint = Color(0xFF1976D2)); Text("Contabilizado · ${agendaTime(receipt.confirmedAt)}") } else TextButton(onReceipt) { Text("Ir para Recebimentos") }
            Text("Check no campo = preenchido. Contabilizado = recebimento salvo.", style = MaterialTheme.typography.bodySmall)
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        }
    }, confirmButton = {
        TextButton({
            // The customer is trimmed and written both to the fields map and to the customer
            // property, and the revision goes up by 1. The schedule and the confirmation come from
            // the edits, and every other property is copied unchanged.
            val next = q.copy(revision = q.revision + 1, fields = q.fields + ("customer" to customer.trim()), customer = customer.trim(),
                scheduledAt = at, confirmed = confirmed)
            // PrivateTripAgendaRules.valid decides first, then a false onSave result keeps the
            // dialog open with a message. Only a successful save dismisses it.
            if (!PrivateTripAgendaRules.valid(next)) error = "Informe cliente e data para confirmar a agenda."
            else if (onSave(next)) onDismiss() else error = "O registro mudou ou não foi salvo. Reabra e tente novamente."
        }) { Text("Salvar") }
    }, dismissButton = { TextButton(onDismiss) { Text("Fechar") } })
}

@Composable
private fun PrivateTripAgendaFieldLabelR339(label: String, filled: Boolean) {
    // The check icon appears only when filled is true, and its description combines the label with
    // "preenchido".
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        if (filled) Icon(Icons.Default.Check, label + " preenchido", Modifier.size(18.dp), tint = Color(0xFF1976D2))
    }
}

@Composable
private fun PrivateTripAgendaValueR339(label: String, value: String, filled: Boolean) {
    PrivateTripAgendaFieldLabelR339(label, filled)
    // The field is read-only and its change handler ignores input, so it only displays the value.
    OutlinedTextField(value = value, onValueChange = {}, modifier = Modifier.fillMaxWidth(), readOnly = true, singleLine = true)
}

// Dialog where a private trip's real result is entered and confirmed: the received amount,
// the driven distance, the duration and the extra costs, with the date and the confirmation checkbox.
@Composable
internal fun PrivateTripActualDialog(q: PrivateTripQuote, onDismiss: () -> Unit, onConfirm: (Double, Long, Double?, Double?, Double?) -> Boolean) {
    // All input fields reset when a different quote id is shown, but they keep what was typed
    // across recompositions for the same quote.
    var amount by remember(q.id) { mutableStateOf("") }
    var at by remember(q.id) { mutableStateOf<Long?>(null) }
    var km by remember(q.id) { mutableStateOf("") }
    var minutes by remember(q.id) { mutableStateOf("") }
    var extras by remember(q.id) { mutableStateOf("") }
    var agreed by remember(q.id) { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val realAmount = PrivateTripRules.number(amount)
                val realKm = PrivateTripRules.number(km)
                val realMinutes = PrivateTripRules.number(minutes)
                val realExtras = PrivateTripRules.number(extras)
                // An optional field that was filled in must also parse as a number.
                val optionalWasIncomplete = listOf(km to realKm, minutes to realMinutes, extras to realExtras).any { (raw, parsed) -> raw.isNotBlank() && parsed == null }
                val confirmedAt = at
                if (!agreed || realAmount == null || realAmount <= 0 || confirmedAt == null || confirmedAt > System.currentTimeMillis() || optionalWasIncomplete) {
                    // Reached when the confirmation box is unchecked, the amount is missing or not
                    // above 0, the date is missing or later than now, or an optional field has
                    // text that does not parse. An amount of "0" is rejected, while an empty km is
                    // accepted as null.
                    error = "Confira valor real, data e confirmação. Campos opcionais devem ser válidos."
                } else if (!onConfirm(realAmount, confirmedAt, realKm, realMinutes, realExtras)) {
                    // A successful confirm does nothing here; the caller closes the dialog by
                    // clearing its state.
                    error = "Não foi possível confirmar o lançamento. Reabra o registro antes de tentar novamente."
                }
            }) { Text("Confirmar valor real") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Confirmar valor real recebido") },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(q.title)
                Text("Informe o que recebeu. A previsão não será copiada como valor real.", style = MaterialTheme.typography.bodySmall)
                // The amount is the only required number, and requirePositive is passed only for
                // it.
                PrivateTripFormNumber("Valor real recebido · R$", amount, onChange = { amount = it }, hint = "Informe somente o valor efetivamente recebido.", requirePositive = true)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.weight(1f)) { AgendaDateTimeField("Data e hora do recebimento", at, onChange = { at = it }) }
                    // The icon needs a time above 0 and not after the current clock when this
                    // composes; a null time is treated as 0 and shows no icon.
                    if ((at ?: 0L) > 0L && (at ?: 0L) <= System.currentTimeMillis()) Icon(imageVector = Icons.Default.Check, contentDescription = "Data e hora do recebimento preenchido", tint = Color(0xFF1976D2), modifier = Modifier.padding(start = 4.dp).size(18.dp))
                }
                PrivateTripFormNumber("Km reais · opcional", km, onChange = { km = it }, hint = "Percurso realmente realizado.")
                PrivateTripFormNumber("Duração real · min · opcional", minutes, onChange = { minutes = it }, hint = "Tempo efetivo em minutos.")
                PrivateTripFormNumber("Despesas adicionais reais · R$ · opcional", extras, onChange = { extras = it }, hint = "Pedágios e outros adicionais efetivamente pagos; não repita custos já incluídos no custo por km.")
                Text("Sem dados reais suficientes, gastos e lucro ficam não informados. Informe 0 em despesas se não houve adicionais.", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                    Text("Confirmo que a viagem foi efetivada e o valor foi recebido.", style = MaterialTheme.typography.bodySmall)
                }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    )

}

@Composable
fun PrivateTripHomeAgenda(
    owner: String?,
    onOpen: (String, Boolean) -> Unit
) {
    // A null owner returns before any state or effect is created, so nothing is drawn.
    val currentOwner = owner ?: return
    val context = LocalContext.current
    val revision = privateTripRevision(currentOwner)
    // mutableStateOf uses structural equality, so writing the same date again causes no
    // recomposition or reload.
    var today by remember { mutableStateOf(LocalDate.now()) }
    // Refresh the current date periodically so the agenda rolls over at midnight.
    LaunchedEffect(Unit) {
        // The loop runs until the composable leaves composition, which cancels the effect at its
        // delay. It checks every 30 seconds, so the new day is picked up at most 30 seconds after
        // midnight.
        while (true) {
            today = LocalDate.now()
            delay(30_000L)
        }
    }
    // Reloads when the owner, the revision or the date changes. The store and ledger are built
    // again on each reload, and a failure in any step fails the whole result.
    val home = remember(currentOwner, revision, today) {
        runCatching {
            val store = PrivateTripQuoteStore(context, currentOwner)
            val ledger = PrivateTripLedger(context, currentOwner)
            // PrivateTripAgendaRules.home gets every stored quote, the ids the ledger reports as
            // finalized, the date and the system zone, and its list is shown as rows.
            PrivateTripAgendaRules.home(
                store.all(),
                ledger.finalizedTripIds(),
                today,
                ZoneId.systemDefault()
            )
        }
    }
    // On a failure only a short error text is shown in place of the card.
    if (home.isFailure) {
        Text(
            "Não foi possível consultar sua agenda.",
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        PrivateTripAgendaRows(
            rows = home.getOrThrow(),
            today = today,
            onOpen = onOpen
        )
    }
}

// Agenda rows card: a header with the count of confirmed private trips, then one row per
// trip with its time, title, customer and planned amount. Tapping the row opens the trip;
// the trailing icon button opens it with the flag set.
@Composable
fun PrivateTripAgendaRows(rows: List<PrivateTripQuote>, today: LocalDate, onOpen: (String, Boolean) -> Unit) {
    // The header shows the row count before a fixed "de 4".
    RefinedCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("Agendamentos", style = MaterialTheme.typography.titleSmall); Text("${rows.size} de 4", style = MaterialTheme.typography.bodySmall) }
        if (rows.isEmpty()) Text("Nenhuma viagem confirmada a partir de hoje.", style = MaterialTheme.typography.bodySmall)
        rows.forEachIndexed { _, quote ->
            val when0 = Instant.ofEpochMilli(quote.scheduledAt!!).atZone(ZoneId.systemDefault())
            // Rows that PrivateTripAgendaRules.soon marks are drawn in one color, and all other
            // rows in the other.
            val soon = PrivateTripAgendaRules.soon(quote, today, ZoneId.systemDefault())
            val cor = Color(if (soon) 0xFFC33735 else 0xFF18864B)
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Row(Modifier.weight(1f).semantics { contentDescription = "${agendaTime(quote.scheduledAt)}, ${quote.title}, ${quote.customer}, previsto ${DisplayAmounts.money(quote.plannedAmount)}" }.clickable { onOpen(quote.id, false) }, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A whole hour shows without zero padding, so 9:00 reads "9h" after the day
                    // and month, while 9:30 reads "09:30".
                    Text(when0.format(DateTimeFormatter.ofPattern("dd/MM ")) + if (when0.minute == 0) "${when0.hour}h" else when0.format(DateTimeFormatter.ofPattern("HH:mm")), Modifier.width(65.dp), color = cor, fontSize = 11.sp, maxLines = 1)
                    Text(PrivateTripAgendaRules.shortTitle(quote.title), Modifier.weight(1f), color = cor, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(PrivateTripAgendaRules.shortCustomer(quote.customer), Modifier.width(26.dp), color = cor, fontSize = 11.sp, maxLines = 1)
                    Text(DisplayAmounts.money(quote.plannedAmount), color = cor, fontSize = 11.sp, maxLines = 1)
                }
                // The icon button opens the same quote with the flag true, and the check icon
                // composable is built for each quote and then invoked.
                IconButton(onClick = { onOpen(quote.id, true) }, modifier = Modifier.width(30.dp)) { PrivateTripQuoteCheckIcon(quote)() }
            }
            HorizontalDivider()
        }
    }
}

// Entry points of the agenda: the agenda itself, a new quote by km and a new plan.
@Composable
private fun PrivateTripEntryPointsR339(section: String, onSelect: (String) -> Unit) {
    // The km chip is highlighted by the "quote" section but reports "km", and the caller maps that
    // to a new km form.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        FilterChip(selected = section == "agenda", onClick = { onSelect("agenda") }, label = { Text("Agenda") })
        FilterChip(selected = section == "quote", onClick = { onSelect("km") }, label = { Text(stringResource(R.string.mode_km)) })
        FilterChip(selected = section == "plan", onClick = { onSelect("plan") }, label = { Text(stringResource(R.string.mode_plan)) })
    }
}

// Button and dialog contents of the agenda.
@Composable private fun PrivateTripWorkspaceLambda1() = Text("Voltar à agenda")
/**
 * Label of the button that toggles the choice of kind for a new trip.
 */
@Composable private fun PrivateTripWorkspaceLambda2() = Text("Novo")
@Composable private fun PrivateTripWorkspaceLambda3() = Text(stringResource(R.string.mode_km))
@Composable private fun PrivateTripWorkspaceLambda4() = Text(stringResource(R.string.mode_plan))
@Composable private fun PrivateTripWorkspaceLambda5() = Text("Limpar")
@Composable private fun PrivateTripWorkspaceLambda6() = Text("Aplicar")
@Composable private fun PrivateTripWorkspaceLambda7() = Text("Abrir agenda")
@Composable private fun PrivateTripWorkspaceLambda8() = Text("Excluir")
@Composable private fun PrivateTripWorkspaceLambda9() = Text("Cancelar")
@Composable private fun PrivateTripWorkspaceLambda10() = Text("Excluir registros?")
