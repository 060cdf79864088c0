package br.com.calvizo.app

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import java.util.UUID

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
    // Retired quotes are dropped here, so the agenda in quote mode never lists them.
    val visibleEntries = loaded.getOrNull()?.first.orEmpty().filterNot { it.deleted }
    // Deleted quotes stay in this list so that receipts recorded for a retired quote still show
    // its original title and customer.
    val allEntries = loaded.getOrNull()?.first.orEmpty()
    val entries = loaded.getOrNull()?.second.orEmpty()
    // Receipts are keyed by quote id. If two receipts share an id, associateBy keeps the last one.
    val ledgerByQuote = entries.associateBy { it.id }
    // Seleção e estados transitórios ficam em remember pela conta; a troca de conta os reinicia.
    var selectedIds by remember(owner) {
        mutableStateOf(emptySet<String>())
    }
    // Mode, section and period bounds survive recreation through rememberSaveable. Selection,
    // dialogs and the open form use plain remember and start over.
    var mode by rememberSaveable(owner) {
        mutableStateOf("km")
    }
    var section by rememberSaveable(owner) { mutableStateOf("agenda") }
    var choosingNew by remember(owner) {
        mutableStateOf(false)
    }
    var periodKind by rememberSaveable(owner) { mutableStateOf("quote") }
    var periodFrom by rememberSaveable(owner) { mutableStateOf<Long?>(null) }
    var periodUntil by rememberSaveable(owner) { mutableStateOf<Long?>(null) }
    var appliedFrom by rememberSaveable(owner) { mutableStateOf<Long?>(null) }
    var appliedUntil by rememberSaveable(owner) { mutableStateOf<Long?>(null) }
    var editingTrip by remember(owner) {
        mutableStateOf<PrivateTripQuote?>(
            null
        )
    }
    var showForm by remember(owner) {
        mutableStateOf(false)
    }
    var details by remember(owner) {
        mutableStateOf<PrivateTripQuote?>(null)
    }
    var receipt by remember(owner) {
        mutableStateOf<PrivateTripQuote?>(null)
    }
    var deleting by remember(owner) {
        mutableStateOf<List<PrivateTripQuote>?>(null)
    }
    var message by remember(owner) {
        mutableStateOf("")
    }
    // Rascunhos do formulário ficam isolados por orçamento e modo.
    val formDrafts = rememberSaveableStateHolder()

    // Abre um formulário vazio do tipo pedido e fecha a escolha de novo registro.
    fun newForm(kind: String) {
        mode = kind
        section = if (kind == "plan") "plan" else "quote"
        editingTrip = null
        selectedIds = emptySet()
        choosingNew = false
        showForm = true
    }

    // Abre o registro pedido assim que a leitura termina; o pedido só é consumido com dados carregados.
    LaunchedEffect(openId, loaded) {
        // The request is only consumed once the load succeeds. onOpened runs even when the id is
        // not among the visible entries, so a missing or retired id is dropped rather than
        // retried. While the load is failing, the request stays pending.
        val requested = openId
        if (requested != null && loaded.isSuccess) {
            visibleEntries.firstOrNull { it.id == requested }?.let { requestedQuote ->
                section = "agenda"
                showForm = false
                mode = requestedQuote.mode
                selectedIds = setOf(requestedQuote.id)
                // Only one of the two dialogs is opened, depending on requestReceipt.
                if (requestReceipt) receipt = requestedQuote else details = requestedQuote
            }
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
            km = ledger.km ?: 0.0, minutes = ledger.minutes ?: 0.0,
            plannedAmount = ledger.amount,
            deleted = true,
        )
    }
    // In receipt mode the list and its total come from receipts and are dated by confirmedAt.
    // Otherwise they come from visible quotes dated by createdAt.
    val receiptPeriod = periodKind == "receipt"
    val currentSection = section
    val currentMode = mode
    val periodRegistry = if (receiptPeriod) periodLedger else visibleEntries
    val renderMode = currentMode
    // The agenda section shows every mode. The quote and plan sections show only the current mode
    // plus legacy entries.
    val displayedEntries = periodRegistry.filter { entry ->
        (currentSection == "agenda" || entry.mode == renderMode || entry.mode == "legacy") && when (entry.mode) {
            else -> {
                val eventAt = if (receiptPeriod) ledgerByQuote[entry.id]?.confirmedAt
                else entry.createdAt
                // Both bounds are inclusive and either may be open. An entry without an event date
                // is always excluded.
                eventAt != null &&
                        (appliedFrom == null || eventAt >= appliedFrom!!) && (appliedUntil == null || eventAt <= appliedUntil!!)
            }
        }
    }.sortedByDescending { if (receiptPeriod) ledgerByQuote[it.id]?.confirmedAt else it.createdAt }
    val selected = displayedEntries.filter { it.id in selectedIds }
    // When the visible list changes through filtering, saving or removal, the selection is trimmed
    // to the ids still shown. Actions therefore never touch hidden entries.
    LaunchedEffect(displayedEntries.map { it.id }) { selectedIds = selectedIds.intersect(displayedEntries.map { it.id }.toSet()) }
    // O formulário ocupa toda a tela de Agenda, sem manter o cabeçalho/histórico abaixo.
    if (!showForm) {
        Text(
            "Sua Viagem",
            style = MaterialTheme.typography.headlineSmall
        )
    }
    // Any entry point other than "agenda" opens a blank form, and only "plan" selects the plan
    // form.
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
        TextButton(
            onClick = {
                showForm = false; editingTrip = null; section = "agenda"
            },
            content = { PrivateTripWorkspaceLambda1() })
        // Drafts are keyed by quote id, or "new", plus the mode, for example "new:km" or
        // "<id>:plan". Switching mode or quote keeps each draft separate.
        val draftScope = "${editingTrip?.id ?: "new"}:${mode}"
        formDrafts.SaveableStateProvider(draftScope) {
            PrivateTripPanel(
                criteria = criteria,
                costBasis = basis,
                onOpenCriteria = onOpenCriteria,
                editingEntry = editingTrip,
                forcedMode = mode,
                onSave = { item: String, fields: Map<String, String>, kilometers: Double, minutes: Double, amount: Double, costBasisPerKm: Double?, costBasisPerHour: Double? ->
                    runCatching {
                        val currentEditedTrip = editingTrip
                        // Editing keeps id, createdAt, scheduledAt and confirmed, and raises
                        // revision by one. A new quote gets a random id and revision 0 from (-1) +
                        // 1. Keeping createdAt means an edit does not move the quote to another
                        // period.
                        val storedEntry = PrivateTripQuote(
                            id = currentEditedTrip?.id ?: UUID.randomUUID().toString(),
                            revision = (currentEditedTrip?.revision ?: -1) + 1,
                            mode = item,
                            createdAt = currentEditedTrip?.createdAt ?: System.currentTimeMillis(),
                            fields = fields,
                            title = fields["service"].orEmpty().trim(),
                            customer = fields["customer"].orEmpty().trim(),
                            km = kilometers,
                            minutes = minutes,
                            plannedAmount = amount,
                            scheduledAt = currentEditedTrip?.scheduledAt,
                            confirmed = currentEditedTrip?.confirmed == true,
                            deleted = false,
                            costBasisPerKm = costBasisPerKm,
                            costBasisPerHour = costBasisPerHour,
                        )
                        // check turns a false result from onSave into an exception. The steps
                        // below are then skipped, the form stays open with its draft, and only the
                        // failure message is set.
                        check(
                            onSave(
                                currentEditedTrip, storedEntry
                            )
                        )
                        // O modo acompanha o orçamento que acabou de ser salvo.
                        formDrafts.removeState(draftScope)
                        // After a successful save, the draft is discarded and the saved quote is
                        // selected and shown in the details dialog.
                        mode = item
                        section = "agenda"
                        selectedIds = setOf(storedEntry.id)
                        showForm = false; editingTrip = null; details =
                            storedEntry; message = "Registro salvo nesta conta."
                    }.onFailure {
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
            DriveMaxButton(
                onClick = { choosingNew = !choosingNew },
                content = { PrivateTripWorkspaceLambda2() },
            )
        }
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
            TextButton(onClick = {
                periodFrom = null; periodUntil = null; appliedFrom = null; appliedUntil = null; selectedIds = emptySet()
            }, content = { PrivateTripWorkspaceLambda5() })
            // The apply button stays disabled only when both bounds are set and out of order.
            // Typed bounds take effect only when applied, which also clears the selection.
            val validPeriod = periodFrom == null || periodUntil == null || periodFrom!! <= periodUntil!!
            DriveMaxButton(
                onClick = { appliedFrom = periodFrom; appliedUntil = periodUntil; selectedIds = emptySet() },
                enabled = validPeriod,
                content = { PrivateTripWorkspaceLambda6() },
            )
        }
        if (loaded.isFailure) {
            Text(
                "Não foi possível consultar os registros. Nenhum dado foi alterado.",
                color = MaterialTheme.colorScheme.error
            )
        } else {
            Text(
                if (receiptPeriod) "Recebido confirmado no período" else "Valor orçado · não é receita recebida",
                style = MaterialTheme.typography.labelMedium
            )
            DisplayAmountLine(
                DisplayAmounts.money(
                    displayedEntries.sumOf {
                        // Every entry listed in receipt mode was built from a receipt id, so
                        // getValue finds its receipt here.
                        if (receiptPeriod) ledgerByQuote.getValue(it.id).amount else it.plannedAmount
                    })
            )
            // If the list is empty, the checkbox reads unchecked even though nothing is selected.
            val allVisibleSelected = displayedEntries.isNotEmpty() && displayedEntries.all {
                it.id in selectedIds
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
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
                        Checkbox(
                            selectedIds.contains(entry.id),
                            { checked -> selectedIds = if (checked) selectedIds + entry.id else selectedIds - entry.id }
                        )
                        // Retired and legacy entries cannot be clicked to open details.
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
                        if (receiptEntry != null) Icon(
                            Icons.Default.CheckCircle,
                            "Recebimento contabilizado",
                            tint = Color(0xFF1976D2),
                        )
                    }
                    // The scheduled time is shown when present, otherwise the creation time.
                    Text(
                        agendaTime(entry.scheduledAt ?: entry.createdAt),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Legacy entries show no planned amount, only the received one.
                    if (entry.mode != "legacy") RefinedResult(
                        "Previsto",
                        DisplayAmounts.money(entry.plannedAmount)
                    )
                    RefinedResult("Real recebido", DisplayAmounts.money(receiptEntry?.amount))
                    if (receiptEntry != null) Text(
                        "Recebido: ${agendaTime(receiptEntry.confirmedAt)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (entry.deleted) Text(
                        "Orçamento retirado ou anterior · recebimento preservado",
                        style = MaterialTheme.typography.bodySmall
                    )
                    else TextButton(onClick = { details = entry }, content = { PrivateTripWorkspaceLambda7() })
                }
            }
            if (displayedEntries.isEmpty()) Text("Nenhum registro neste período.")
        }
        // selectedSingle is null when zero or several entries are selected. So Alterar and
        // Contabilizar need exactly one selected entry, and Alterar's `!!` relies on its enabled
        // check. Excluir sends only non-deleted entries. Contabilizar is disabled once the quote
        // has a receipt, so a receipt is recorded at most once from here.
        val selectedSingle = selected.singleOrNull()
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
                        else printPrivateTripSelection(context, owner, selected, ledgerByQuote)
                    }),
                AgendaCapsule(
                    "Contabilizar",
                    Icons.Default.CheckCircle,
                    enabled = selectedSingle != null && (selectedSingle.id !in ledgerByQuote) && !selectedSingle.deleted,
                    onClick = { receipt = selectedSingle })),
            hint = "Menu dos orçamentos · arraste para mover", arrangeSymmetrically = true,
        )
    }
    // Cada intenção destrutiva pede confirmação clara.
    if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
    val shownDetails = details
    if (shownDetails != null) {
        PrivateTripAgendaDialog(
            shownDetails,
            ledgerByQuote[shownDetails.id],
            onClose = { details = null },
            onContabilizar = {
                receipt = shownDetails; details = null
            },
            onSave = { updated ->
                runCatching {
                    // The dialog receives success or failure. Details and message are updated only
                    // when onSave returns true.
                    check(onSave(shownDetails, updated))
                    details = updated; message = "Agenda salva."
                }.isSuccess
            },
        )
    }
    val receiptQuote = receipt
    if (receiptQuote != null) {
        PrivateTripActualDialog(
            item = receiptQuote,
            onClose = { receipt = null },
            onConfirm = { total, confirmedAt, km, minutes, expenses ->
                runCatching {
                    // The receipt dialog closes only after onRecordActual returns true. On failure
                    // or an exception it stays open.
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
                    receipt = null; message =
                    "Recebimento contabilizado uma única vez. Previsto preservado."
                }.isSuccess
            },
        )
    }
    val batch = deleting
    if (batch != null) {
        AlertDialog(
            onDismissRequest = { deleting = null }, confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // Removal stops at the first failure, and quotes already removed stay
                        // removed. The selection is cleared only when every removal succeeds, and
                        // the dialog closes either way.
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
