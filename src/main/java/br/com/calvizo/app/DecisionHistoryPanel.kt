/*
 * Renders a per-owner, per-day history of stored offer decisions as a Compose panel where the user
 * can filter, select, print, delete with a time-limited undo, and pass selected offers to
 * registration callbacks. Rows come from DecisionHistoryStore.load into the snapshot state; every
 * composition then derives the day's lists (sameDay, cancellationRows, completeDay, filtered,
 * selectedRows) from that snapshot and the typed date. Reloads happen when the owner's
 * "offer_decisions" preference key changes, once a minute, and after each delete or undo. Most
 * state is remembered with owner as a key, so a different owner starts with empty selection, menus
 * and dialogs. Print and record actions first check DriverHistoryStore.ownerUnchanged and only
 * report a message when the account has changed.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun DecisionHistoryPanel(
    owner: String?,
    initialChoice: String? = null,
    onBack: () -> Unit,
    onChanged: () -> Unit = {},
    onRegister: ((DecisionHistoryEntry) -> Unit)? = null,
    onRegisterBatch: ((List<DecisionHistoryEntry>) -> Unit)? = null,
    initialDay: String? = null,
    onDayChanged: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // Only the exact language tag "en" switches to English; any other value, including an empty
    // one, keeps the Portuguese texts.
    val en = LocalAppLanguage.current == "en"

    // The local parameter shadows the outer en, so every call passes the outer flag explicitly and
    // the helper just picks between the two strings.
    fun t(en: Boolean, pt: String, english: String): String = if (en) english else pt

    // Remembered per context, so the same preferences object serves the change listener, loads,
    // deletes, undo and the learning summary.
    val prefs = remember(context) { context.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    val zone = remember { ZoneId.systemDefault() }
    val dateFormat = remember { DateTimeFormatter.ofPattern("dd/MM/yyyy") }
    // Saved across configuration changes and keyed by owner; initialDay is used only when parseDay
    // accepts it, otherwise today's date in the device zone formatted as dd/MM/yyyy is used.
    var day by rememberSaveable(owner) { mutableStateOf(initialDay?.takeIf { DecisionHistoryRules.parseDay(it) != null } ?: LocalDate.now(zone).format(dateFormat)) }
    var datesExpanded by remember(owner) { mutableStateOf(false) }
    // An initial choice outside DecisionHistoryRules.choices is dropped to null, which shows the
    // whole day instead of an empty filter.
    var filterName by remember(initialChoice, owner) { mutableStateOf(initialChoice?.takeIf { it in DecisionHistoryRules.choices }) }
    // Starts empty and not partial until the first reload in the polling effect replaces it.
    var snapshot by remember(owner) { mutableStateOf(DecisionHistoryStore.Snapshot(emptyList(), false)) }
    var selected by remember(owner) { mutableStateOf(emptySet<String>()) }
    var menu by remember(owner) { mutableStateOf(false) }
    var expanded by remember(owner) { mutableStateOf(emptySet<String>()) }
    var pendingDelete by remember(owner) { mutableStateOf<List<DecisionHistoryEntry>?>(null) }
    var preview by remember(owner) { mutableStateOf<List<String>?>(null) }
    var undo by remember(owner) { mutableStateOf<DecisionHistoryStore.Undo?>(null) }
    var message by remember(owner) { mutableStateOf<String?>(null) }
    // Keyed by day, owner and filter, so any of those changes resets paging back to the first 100
    // rows.
    var shown by remember(day, owner, filterName) { mutableIntStateOf(100) }

    // Replaces the snapshot with a fresh load and shrinks the selection to ids still present, so
    // deleted or expired rows cannot stay selected and be acted on later.
    fun reload() {
        runCatching { DecisionHistoryStore.load(prefs, owner) }
            .onSuccess {
                snapshot = it
                selected = selected.intersect(it.rows.mapTo(mutableSetOf()) { row -> row.id })
            }
            .onFailure {
                // A failed load shows no rows plus an error text instead of crashing; the previous
                // snapshot is discarded rather than kept.
                snapshot = DecisionHistoryStore.Snapshot(emptyList(), false, "Hist\u00f3rico indispon\u00edvel. Nenhum dado foi alterado.")
            }
    }

    // Builds the print preview for the given rows.
    fun startPrint(items: List<DecisionHistoryEntry>, scope: String) {
        // Closes the overflow menu first so the preview dialog or the account message is not
        // hidden behind it.
        menu = false
        // The preview is refused when the account has changed since the panel opened, so rows of
        // one owner are never printed under another.
        if (!DriverHistoryStore.ownerUnchanged(owner)) {
            message = "Conta alterada. Abra novamente o hist\u00f3rico."
            return
        }
        // The header line carries day and scope, a partial-history line follows when the snapshot
        // is partial, then one line per row with time, app, choice and fare; a missing timestamp
        // prints as "-".
        preview = listOf("Dia: $day \u00b7 $scope") +
            (if (snapshot.partial) listOf("Hist\u00f3rico parcial.") else emptyList()) +
            items.map { row ->
                val time = row.dateTimestamp?.let { Instant.ofEpochMilli(it).atZone(zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) } ?: "-"
                "$time \u00b7 ${DecisionHistoryRules.app(row.packageName)} \u00b7 ${DecisionHistoryRules.label(row.choice)} \u00b7 ${DecisionHistoryRules.money(row.fare)}"
            }
    }

    // Restarted when prefs or owner change; the listener instance is captured by onDispose so the
    // same object is unregistered.
    DisposableEffect(prefs, owner) {
        // Reacts only to this owner's "offer_decisions" key, so writes to other preference keys do
        // not trigger a reload.
        val listener =
            android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == DriverHistoryStore.key("offer_decisions", owner)) reload()
            }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reload every minute while the panel is open.
    LaunchedEffect(owner) {
        // The first pass loads immediately on entry; the loop ends when the effect is cancelled by
        // leaving composition or by an owner change.
        while (true) {
            reload()
            kotlinx.coroutines.delay(60_000)
        }
    }
    // Undo is offered for 30 seconds.
    LaunchedEffect(undo) {
        // The undo token is captured so the timeout can tell whether it is still the active one 30
        // seconds later.
        val current = undo
        if (current != null) {
            kotlinx.coroutines.delay(30_000)
            // Identity comparison keeps a newer undo from a later delete alive; only the token
            // this effect started with is cleared.
            if (undo === current) undo = null
        }
    }

    val rules = DecisionHistoryRules
    // Null for text that parseDay rejects; every day-based list below then becomes empty.
    val parsed = rules.parseDay(day)
    val rows = snapshot.rows
    val knownRows = rows.filter { it.choice in rules.choices }
    // Each known-choice row yields its decision day and, when expired or cancelled, its outcome
    // day, de-duplicated per row and counted per date, newest first. For example, a row decided on
    // 10/03 and cancelled on 11/03 adds one to each date, while one decided and cancelled the same
    // day adds one.
    val activeDates = knownRows.flatMap { row ->
        buildList {
            add(rules.day(row, zone))
            add(rules.outcomeDay(row, zone).takeIf { row.lifecycleState == "expired" || row.lifecycleState == "cancelled" })
        }.filterNotNull().distinct()
    }.groupingBy { it }.eachCount().entries.sortedByDescending { it.key }
    // Day matching is delegated to rules.forDay and applies to all rows, not only known choices.
    val sameDay = parsed?.let { rules.forDay(snapshot.rows, it, zone) }.orEmpty()
    // Expired and cancelled rows are placed on the day of their outcome, which can differ from the
    // decision day, and need a valid parsed date.
    val cancellationRows = rows.filter { (it.lifecycleState == "expired" || it.lifecycleState == "cancelled") && parsed != null && rules.outcomeDay(it, zone) == parsed }
    // A row decided and cancelled on the same day is in both lists; distinctBy on id keeps it
    // once.
    val completeDay = (sameDay + cancellationRows).distinctBy { it.id }
    // Expired and cancelled filters use outcome-day rows and lifecycle state; other filters use
    // decision-day rows and the choice field.
    val filtered = when (filterName) {
        null -> completeDay
        "expired", "cancelled" -> cancellationRows.filter { it.lifecycleState == filterName }
        else -> sameDay.filter { it.choice == filterName }
    }
    // Print, delete and record actions use this list built from the shown rows and the selected
    // ids; selection is cleared on each day or filter change so both stay aligned.
    val selectedRows = rules.selected(filtered, selected)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading depends only on whether an initial choice was passed in, not on the current
        // filter.
        Text(
            if (initialChoice == null) "Hist\u00f3rico de escolhas"
            else "Minhas escolhas",
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            "Seu hist\u00f3rico de escolhas fica dispon\u00edvel por 30 dias. Imprima os registros que desejar conservar.",
            style = MaterialTheme.typography.bodySmall
        )
        // Explanatory text is passed through AutoFitText so a long translation shrinks before
        // being cut off.
        LearnMoreBox("hist\u00f3rico de 30 dias", "30-day history") {
            AutoFitText(
                "Seu diário mantém as aceitas, recusadas e interesses por 30 dias. Use os filtros por dia, ganhos e tipo de corrida para recuperar a origem de números ou imprimir um resumo.",
                maxLines = 4
            )
        }
        Box(Modifier.fillMaxWidth()) {
            // Each keystroke stores the raw text, clears the selection and reports it to the
            // caller even when the text is not yet a valid date.
            OutlinedTextField(
                value = day,
                onValueChange = {
                    day = it
                    selected = emptySet()
                    onDayChanged(it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Data") },
                singleLine = true,
                isError = parsed == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                supportingText = { if (parsed == null) Text("Informe uma data v\u00e1lida, por exemplo 29/10/2026.") },
                trailingIcon = {
                    IconButton(onClick = { datesExpanded = true }, enabled = activeDates.isNotEmpty()) {
                        Text("\u25bc")
                    }
                }
            )
            DropdownMenu(expanded = datesExpanded, onDismissRequest = { datesExpanded = false }) {
                // Each entry shows a date and its row count; picking one behaves like typing that
                // date, including clearing the selection and notifying onDayChanged.
                activeDates.forEach { (item, total) ->
                    DropdownMenuItem(
                        text = { Text("${item.format(dateFormat)} \u00b7 $total") },
                        onClick = {
                            day = item.format(dateFormat)
                            selected = emptySet()
                            datesExpanded = false
                            onDayChanged(day)
                        }
                    )
                }
            }
        }

        // These counts come from the decision-day rows and stay the same whatever filter is
        // active.
        val accepted = sameDay.count { it.choice == "accepted" }
        val rejected = sameDay.count { it.choice == "rejected" }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each filter button also clears the selection so hidden rows cannot remain selected.
            DriveMaxOutlinedButton(
                onClick = { filterName = "accepted"; selected = emptySet() },
                modifier = Modifier.weight(1f)
            ) { Text("Aceitas \u00b7 $accepted") }
            DriveMaxOutlinedButton(
                onClick = { filterName = "rejected"; selected = emptySet() },
                modifier = Modifier.weight(1f)
            ) { Text("Recusadas \u00b7 $rejected") }
        }
        // Counted from outcome-day rows, so an acceptance later cancelled on this day is counted
        // here as well as among the day's acceptances.
        val expired = cancellationRows.count { it.lifecycleState == "expired" }
        val cancelled = cancellationRows.count { it.lifecycleState == "cancelled" }
        TextButton(onClick = { filterName = "expired"; selected = emptySet() }) { Text(t(en, "Expiradas \u00b7 $expired", "Expired \u00b7 $expired")) }
        TextButton(onClick = { filterName = "cancelled"; selected = emptySet() }) { Text(t(en, "Canceladas \u00b7 $cancelled", "Cancelled \u00b7 $cancelled")) }
        Text(
            t(
                en,
                "Aceite seguido de cancelamento aparece nos dois eventos. Eventos não confirmam recebimento.",
                "Acceptance followed by cancellation appears in both events. Events do not confirm receipt."
            ),
            style = MaterialTheme.typography.bodySmall
        )

        // Recomputed whenever a new snapshot object arrives; it parses the raw stored JSON rather
        // than the snapshot rows, and any parse or summary failure gives null, which hides the
        // line.
        val summary = remember(owner, snapshot) {
            runCatching {
                OfferValidatedLearningR335.summary(JSONArray(DriverHistoryStore.read(prefs, "offer_decisions", owner)))
            }.getOrNull()
        }
        summary?.let {
            Text(
                t(
                    en,
                    "Aprendizado local: ${it.cards} exemplos · ${it.activeAliases} padrões de ação ativos · ${it.candidateAliases} em validação",
                    "Local learning: ${it.cards} examples · ${it.activeAliases} active action patterns · ${it.candidateAliases} awaiting validation"
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Resetting the filter to null shows the complete day, decision-day and outcome-day
            // rows together.
            TextButton(onClick = { filterName = null; selected = emptySet() }) { Text("Todas") }
            Spacer(Modifier.weight(1f))
            Box {
                TextButton(onClick = { menu = true }) { Text("Mais") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Only rows of the current filter are selected, not every row of the day.
                    DropdownMenuItem(
                        text = { Text("Selecionar todas") },
                        enabled = filtered.isNotEmpty(),
                        onClick = {
                            selected = filtered.map { it.id }.toSet()
                            menu = false
                        }
                    )
                    // The item appears only when at least one registration callback was supplied.
                    if (onRegister != null || onRegisterBatch != null) {
                        DropdownMenuItem(
                            text = { Text(t(en, "Contabilizar sele\u00e7\u00e3o", "Record selection")) },
                            onClick = {
                                menu = false
                                message = if (!DriverHistoryStore.ownerUnchanged(owner)) {
                                    // Checks run in order: account change, empty selection, more
                                    // than 1000 rows, duplicate ids or any row rejected by
                                    // CapturedOfferAccountingRules.canRegister; the first match
                                    // becomes the message and nothing is registered.
                                    t(en, "Sua conta mudou. Reabra o hist\u00f3rico.", "Your account changed. Reopen history.")
                                } else if (selectedRows.isEmpty()) {
                                    // The hint mentions several offers only when a batch callback
                                    // can accept them.
                                    if (onRegisterBatch == null) t(en, "Marque uma oferta para contabilizar.", "Select one offer to record.")
                                    else t(en, "Marque uma ou mais ofertas para contabilizar.", "Select one or more offers to record.")
                                } else if (selectedRows.size > 1000) {
                                    t(en, "Selecione at\u00e9 1000 ofertas por vez.", "Select up to 1000 offers at a time.")
                                } else if (selectedRows.map { it.id }.distinct().size != selectedRows.size ||
                                    selectedRows.any { !CapturedOfferAccountingRules.canRegister(it) }
                                ) {
                                    // Validation is all-or-nothing: a single bad row blocks the
                                    // whole selection, so no partial registration happens.
                                    t(
                                        en,
                                        "H\u00e1 cart\u00e3o duplicado, incompleto ou fora do prazo na sele\u00e7\u00e3o. Nenhum ser\u00e1 contabilizado parcialmente.",
                                        "The selection contains a duplicate, incomplete or expired offer. No partial selection will be recorded."
                                    )
                                } else if (onRegisterBatch != null) {
                                    // The batch callback wins when both callbacks are set; success
                                    // clears the message by returning null.
                                    onRegisterBatch(selectedRows.toList())
                                    null
                                } else if (selectedRows.size == 1) {
                                    // Without a batch callback exactly one row can be registered
                                    // at a time.
                                    onRegister?.invoke(selectedRows.single())
                                    null
                                } else {
                                    // Reached when only the single callback exists and two to 1000
                                    // rows are selected.
                                    t(en, "Marque uma oferta para contabilizar.", "Select one offer to record.")
                                }
                            }
                        )
                    }
                    DropdownMenuItem(
                        text = { Text("Imprimir sele\u00e7\u00e3o") },
                        enabled = selectedRows.isNotEmpty(),
                        onClick = {
                            val label = filterName?.let { OfferOutcomeRules.label(it, en) ?: rules.label(it) } ?: "todas"
                            startPrint(selectedRows, "sele\u00e7\u00e3o \u00b7 $label")
                        }
                    )
                    // Prints the whole day regardless of the active filter or selection.
                    DropdownMenuItem(
                        text = { Text("Imprimir dia completo") },
                        enabled = completeDay.isNotEmpty(),
                        onClick = {
                            startPrint(completeDay, "dia completo \u00b7 aceitas, recusadas e interesses")
                        }
                    )
                    // toList takes a copy, so the confirmation dialog keeps the rows shown at
                    // click time even if the list is recomputed.
                    DropdownMenuItem(
                        text = { Text(t(en, "Excluir registros exibidos", "Delete shown records")) },
                        enabled = filtered.isNotEmpty(),
                        onClick = { pendingDelete = filtered.toList(); menu = false }
                    )
                    DropdownMenuItem(
                        text = { Text("Excluir sele\u00e7\u00e3o") },
                        enabled = selectedRows.isNotEmpty(),
                        onClick = { pendingDelete = selectedRows; menu = false }
                    )
                    // Deletes every row of the day, decision-day and outcome-day rows, regardless
                    // of the filter.
                    DropdownMenuItem(
                        text = { Text("Excluir dia") },
                        enabled = completeDay.isNotEmpty(),
                        onClick = { pendingDelete = completeDay; menu = false }
                    )
                }
            }
        }
        Text("${filtered.size} registro(s) \u00b7 ${selectedRows.size} selecionado(s)", style = MaterialTheme.typography.bodySmall)
        // A partial snapshot warns that the totals above cover only the rows that are still
        // available.
        if (snapshot.partial) Text("Hist\u00f3rico parcial: houve exclus\u00e3o ou expira\u00e7\u00e3o. Confira o escopo dispon\u00edvel; os totais representam somente as escolhas apresentadas.", style = MaterialTheme.typography.bodySmall)
        snapshot.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        // The empty card appears only for a valid date; an invalid date shows the field error
        // instead.
        if (filtered.isEmpty() && parsed != null) {
            AluminiumCard(Modifier.fillMaxWidth()) {
                Text("Nenhuma escolha registrada neste dia.")
            }
        }

        // Only the first shown rows are composed; key(row.id) keeps each card's state attached to
        // its row when rows are added or removed.
        filtered.take(shown).forEach { row ->
            key(row.id) {
                AluminiumCard(Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Checkbox(
                                checked = row.id in selected,
                                onCheckedChange = { checked ->
                                    selected = if (checked) selected + row.id else selected - row.id
                                }
                            )
                            Column(Modifier.weight(1f)) {
                                Text(rules.app(row.packageName), style = MaterialTheme.typography.titleMedium)
                                // The lifecycle label wins; otherwise "offered" rows get a
                                // no-decision text and the rest use the choice label.
                                Text(OfferOutcomeRules.label(row.lifecycleState, en) ?: if (row.choice == "offered") t(en, "Sem decisão confirmada", "No confirmed decision") else rules.label(row.choice), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        DisplayAmountLine(rules.money(row.fare), style = MaterialTheme.typography.titleLarge)
                        Text("${rules.distance(row.km)} \u00b7 ${rules.number(row.minutes)} min", style = MaterialTheme.typography.bodySmall)
                        // Accepted rows confirmed only by the driver get a separate note;
                        // "offered" rows are described as counted as neither accepted nor
                        // declined.
                        Text(
                            when (row.choice) {
                                "accepted" -> if (row.driverConfirmed && !row.platformConfirmed) t(en, "Aceite informado pelo motorista · conclusão e recebimento são consultados nas Finanças.", "Driver-confirmed acceptance · check completion and payment receipt in Finances.") else "Aceite observado · conclus\u00e3o e recebimento s\u00e3o consultados nas Finan\u00e7as."
                                "offered" -> t(en, "Oferta capturada; sem decisão confirmada. Não é contabilizada como aceita nem recusada.", "Captured offer; no confirmed decision. It is counted as neither accepted nor declined.")
                                "selected" -> "Interesse indicado; aguarda confirma\u00e7\u00e3o da plataforma."
                                else -> "Oferta n\u00e3o aceita."
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                        TextButton(
                            onClick = {
                                expanded = if (row.id in expanded) expanded - row.id
                                else expanded + row.id
                            }
                        ) { Text("Detalhes") }
                        if (row.id in expanded) {
                            Text(
                                "Data: ${row.dateTimestamp?.let { Instant.ofEpochMilli(it).atZone(zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) } ?: "N\u00e3o informada"}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // A missing event time means the timestamp shown above is the last
                            // update, not the decision moment.
                            if (row.eventAt == null) Text("Data exibida: última atualização disponível.", style = MaterialTheme.typography.bodySmall)
                            if (row.driverConfirmed && row.previousChoice != null) {
                                // English labels for the previous choice are mapped inline; any
                                // value other than the three listed reads as "Accepted".
                                val previous = if (en) when (row.previousChoice) { "offered" -> "No confirmed decision"; "rejected" -> "Declined"; "selected" -> "Interest awaiting confirmation"; else -> "Accepted" } else rules.label(row.previousChoice)
                                Text(t(en, "Correção pelo motorista: $previous → Aceita", "Driver correction: $previous → Accepted"), style = MaterialTheme.typography.bodySmall)
                                row.correctedAt?.let { Text((if (en) "Recorded at: " else "Registrada em: ") + Instant.ofEpochMilli(it).atZone(zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), style = MaterialTheme.typography.bodySmall) }
                            }

                            // Cost figures are shown only when a cost snapshot was recorded;
                            // otherwise null goes to rules.money.
                            Text("Custo estimado: ${rules.money(row.estimatedCost.takeIf { row.hasCostSnapshot })}")
                            Text("L\u00edquido estimado: ${rules.money(row.estimatedBalance.takeIf { row.hasCostSnapshot })}")
                            Text("Base gravada: ${rules.money(row.costPerKmUsed.takeIf { row.hasCostSnapshot })}/km", style = MaterialTheme.typography.bodySmall)
                            Text("Repasse por km: ${rules.money(row.perKm)}", style = MaterialTheme.typography.bodySmall)
                            Text("Repasse por hora: ${rules.money(row.perHour)}", style = MaterialTheme.typography.bodySmall)
                            Text(
                                if (row.hasCostSnapshot) "Custo informado na data desta oferta."
                                else "Custo n\u00e3o informado para esta oferta.",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Printing a single row goes through the same owner check and preview
                            // as the bulk actions.
                            TextButton(
                                onClick = {
                                    startPrint(
                                        listOf(row),
                                        "um registro \u00b7 ${rules.label(row.choice)}"
                                    )
                                }
                            ) { Text("Imprimir") }
                            // Opens the same confirmation dialog as bulk deletion with a one-row
                            // list.
                            TextButton(onClick = { pendingDelete = listOf(row) }) { Text("Excluir") }
                        }
                    }
                }
            }
        }
        // Paging grows by 100 per click; with 250 rows the button shows 100, then 200, then 250
        // and disappears.
        if (filtered.size > shown) {
            TextButton(onClick = { shown += 100 }) { Text("Mostrar mais") }
        }

        // Visible only while an undo token exists; the timeout effect removes it after 30 seconds.
        if (undo != null) {
            DriveMaxOutlinedButton(
                onClick = {
                    val active = undo
                    if (active != null) {
                        // On success the token is cleared and the list reloaded; a failed call
                        // keeps the token, so the button remains until the timeout. onChanged
                        // fires only when the store reports ok.
                        runCatching { DecisionHistoryStore.undo(prefs, owner, active) }
                            .onSuccess {
                                undo = null
                                reload()
                                message = if (it.ok) "Escolhas restauradas."
                                else "Desfazer expirou ou os dados mudaram. Abra o per\u00edodo novamente."
                                if (it.ok) onChanged()
                            }
                            .onFailure { message = "Desfazer indispon\u00edvel. Nenhum dado foi alterado." }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Desfazer") }
        }

        Text(
            "Consulte as viagens conclu\u00eddas e os ganhos em Finan\u00e7as.",
            style = MaterialTheme.typography.bodySmall
        )
        // Leaving goes only through the caller's onBack; no state is saved here beyond the
        // remembered day.
        DriveMaxOutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Voltar") }
    }

    // Lists the distinct dates of the doomed rows. Confirming deletes through the store, stores
    // whatever undo token it returns, reloads, and calls onChanged only when the result is ok.
    pendingDelete?.let { rows2 ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Excluir ${rows2.size} registro(s)?") },
            text = {
                val days = rows2.mapNotNull { rules.day(it, zone) }.distinct().joinToString(", ") { it.format(dateFormat) }
                Text("Data: $days.\nAs escolhas selecionadas e as corridas correspondentes ser\u00e3o removidas dos relat\u00f3rios de Finan\u00e7as. Pagamentos, assinatura, jornada e perfil ser\u00e3o preservados. Voc\u00ea poder\u00e1 desfazer por at\u00e9 30 segundos, enquanto esta tela estiver aberta e os registros continuarem v\u00e1lidos.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val result = DecisionHistoryStore.delete(prefs, owner, rows2)
                        pendingDelete = null
                        undo = result.undo
                        reload()
                        message = if (result.ok)
                            "${result.count} registro(s) exclu\u00eddo(s). Finan\u00e7as atualizadas."
                        else "Exclus\u00e3o n\u00e3o realizada. Os dados podem ter mudado ou a conta foi alterada."
                        if (result.ok) onChanged()
                    }
                ) { Text("Excluir") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancelar") } }
        )
    }

    // The preview body is capped at 420dp and scrolls, so a long day does not push the buttons off
    // screen.
    preview?.let { lines ->
        AlertDialog(
            onDismissRequest = { preview = null },
            title = { Text("Pr\u00e9via da impress\u00e3o") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!DriverHistoryStore.ownerUnchanged(owner)) {
                            // The account is checked before reports access; whichever branch runs,
                            // the preview closes afterwards.
                            message = "Conta alterada. Abra novamente o hist\u00f3rico."
                        } else if (!EffectiveAccessRuntime.allows("reports")) {
                            message = "Impress\u00e3o e exporta\u00e7\u00e3o dispon\u00edveis no Premium. A consulta do hist\u00f3rico continua dispon\u00edvel no B\u00e1sico."
                        } else {
                            runCatching {
                                // Printing errors are caught and turned into a message, so a
                                // device without print support does not crash the panel.
                                DecisionHistoryPrinting.print(context, "DriveMax \u2014 Escolhas", lines)
                            }.onFailure { message = "Impress\u00e3o indispon\u00edvel neste aparelho." }
                        }
                        preview = null
                    }
                ) { Text("Imprimir") }
            },
            dismissButton = { TextButton(onClick = { preview = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Body text that shrinks in steps (down to 70%) until it fits in maxLines, then ellipsizes.
 */
@Composable
private fun AutoFitText(text: String, maxLines: Int) {
    val style = MaterialTheme.typography.bodySmall
    // Keyed by text, so new text starts again at full size instead of inheriting a smaller scale.
    var scale by remember(text) { androidx.compose.runtime.mutableFloatStateOf(1f) }
    Text(
        text,
        style = style.copy(fontSize = style.fontSize * scale, lineHeight = style.lineHeight * scale),
        maxLines = maxLines,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        onTextLayout = { if (it.hasVisualOverflow && scale > 0.7f) scale -= 0.1f },
    )
}
