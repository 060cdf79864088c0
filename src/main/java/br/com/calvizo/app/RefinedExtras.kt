/*
 * Builds three settings sections in Compose: a signal shortcut, a best-hours summary from the
 * owner's local trip history, and a finance panel for entries, recurring items and goals. The
 * finance panel loads a document and any unconfirmed save attempt from a per-owner store once per
 * store. It seeds its editor fields from that attempt and shares the same state holders with
 * financePanelR325Persist and FinancePanelR325Content. Add, edit or resume opens the editor, and
 * save goes through persist. While an attempt is pending, new adds and edits stay blocked until it
 * is resumed.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/**
 * Renders the signal section: a bilingual title and a full-width button that calls onIndicators
 * when pressed.
 */
@Composable
fun RefinedNotificationSettings(settings: RefinementSettings, onIndicators: () -> Unit = {}) {
    RefinedTitle("Informações do semáforo", "Signal information")
    DriveMaxOutlinedButton(onIndicators, Modifier.fillMaxWidth()) { Text("Semáforo") }
}

// Groups completed trips of the owner's local history by completion hour, highest gross total first.
@Composable
fun RefinedBestHours(prefs: SharedPreferences, owner: String?) {
    val english = LocalAppLanguage.current == "en"
    // History is parsed once per owner; if the stored text is not a valid JSON array, runCatching
    // turns the exception into an empty array.
    val records = remember(owner) { runCatching { JSONArray(DriverHistoryStore.read(prefs, "history", owner)) }.getOrDefault(JSONArray()) }
    // Keeps records with a positive completedAt and groups them by local hour, with a missing fare
    // counted as 0.0. For example, trips at 08:10 (20) and 08:40 (15) plus one at 19:05 (50) give
    // rows (19, 1, 50.0), then (8, 2, 35.0).
    val rows = (0 until records.length()).mapNotNull { records.optJSONObject(it) }.filter { it.optLong("completedAt") > 0L }
        .groupBy { Instant.ofEpochMilli(it.optLong("completedAt")).atZone(ZoneId.systemDefault()).hour }
        .map { (hour, trips) -> Triple(hour, trips.size, trips.sumOf { it.optDouble("fare", 0.0) }) }.sortedByDescending { it.third }
    // The selected position survives recreation, but rows are recomputed on every composition, so
    // it may point past the end.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    RefinedTitle("Melhores horários", "Best hours")
    if (rows.isEmpty()) Text(if (english) "Complete and record trips to see your history by hour." else "Registre viagens concluídas para consultar seu histórico por horário.")
    else {
        // Only the upper bound needs clamping, since the back button is disabled at 0. With
        // selected = 4 and rows shrunk to 2, at = 1.
        val at = selected.coerceAtMost(rows.lastIndex)
        val row = rows[at]
        // The same hour fills both slots, so hour 8 shows as 08:00–08:59.
        RefinedCard { RefinedResult(if (english) "Completion hour" else "Hora de conclusão", String.format("%02d:00–%02d:59", row.first, row.first))
            RefinedResult(if (english) "Recorded trips" else "Viagens registradas", row.second.toString())
            RefinedResult(if (english) "Gross total" else "Total bruto", DisplayAmounts.money(row.third)) }
        Row {
            // Both arrows step from the clamped position at, not from the stored value, so one
            // press after a shrink moves to a real neighbour.
            TextButton(onClick = { selected = at - 1 }, enabled = at > 0) { Text("‹") }
            Text("${at + 1}/${rows.size}")
            TextButton(onClick = { selected = at + 1 }, enabled = at < rows.lastIndex) { Text("›") }
        }
        RefinedHelp(if (english) "History" else "Histórico", if (english) "Grouped by recorded completion hour. Past gross totals do not predict demand or profit." else "Agrupado pela hora de conclusão registrada. Bruto histórico não prevê demanda nem lucro.")
    }
}

/**
 * Converts a stored date to its display text and puts the caret after the last character.
 */
private fun financeDateValue(stored: String): TextFieldValue {
    val display = FinanceDateR372.display(stored)
    return TextFieldValue(display, TextRange(display.length))
}

// The panel state restarts whenever the preferences, the owner or the store change.
@Composable
fun RefinedFinancePanel(settings: RefinementSettings, storeOverride: FinanceStoreR325? = null, guardFactory: (() -> (() -> Boolean))? = null) {
    // Changing any of these keys discards every remembered and saveable value inside, so one
    // owner's draft fields cannot carry into another owner's or store's panel.
    key(settings.prefs, settings.owner, storeOverride) {
        FinancePanelR325(settings, storeOverride, guardFactory)
    }
}

@Composable
private fun FinancePanelR325(settings: RefinementSettings, storeOverride: FinanceStoreR325?, guardFactory: (() -> (() -> Boolean))?) {
    val english = LocalAppLanguage.current == "en"
    fun financeText(en: Boolean, portuguese: String, englishText: String) = if (en) englishText else portuguese
    val prefs = settings.prefs
    val owner = settings.owner
    // Uses the override when one is given; otherwise it reads preferences under a key built from
    // the owner and "finance".
    val financeStore = remember(prefs, owner, storeOverride) {
        storeOverride ?: FinanceStoreR325(FinancePreferencesPortR325(prefs, RefinementSettings.key(owner, "finance")))
    }
    // Loaded once per store. Its pending part is a recovered unconfirmed save attempt that seeds
    // the tab, editor fields and ids below.
    val loaded = remember(financeStore) {
        financeStore.load()
    }
    // raw and pending use plain remember, so after recreation they come back from the store, while
    // the editor fields below are rememberSaveable.
    val rawState = remember(financeStore) {
        mutableStateOf(loaded.raw)
    }
    var raw by rawState
    val pendingContentState = remember(financeStore) {
        mutableStateOf(loaded.pending)
    }
    var pendingContent by pendingContentState
    val tabState = rememberSaveable {
        mutableStateOf(loaded.pending?.tab ?: "entries")
    }
    var tab by tabState
    val indexState = rememberSaveable {
        mutableIntStateOf(0)
    }
    var index by indexState
    val editingState = rememberSaveable {
        mutableStateOf(loaded.pending?.index)
    }
    var editing by editingState
    // A recovered attempt opens the editor straight away.
    val addingState = rememberSaveable {
        mutableStateOf(loaded.pending != null)
    }
    var adding by addingState
    val titleState = rememberSaveable {
        mutableStateOf(loaded.pending?.fields?.title ?: "")
    }
    var title by titleState
    val amountState = rememberSaveable {
        mutableStateOf(loaded.pending?.fields?.amount ?: "")
    }
    var amount by amountState
    val dateValueState = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(financeDateValue(loaded.pending?.fields?.date ?: LocalDate.now().toString()))
    }
    var dateValue by dateValueState
    val kindState = rememberSaveable {
        mutableStateOf(loaded.pending?.fields?.kind ?: "expense")
    }
    var kind by kindState
    // A recovered attempt keeps its row and operation ids; otherwise fresh random UUIDs are
    // generated.
    val rowIdState = rememberSaveable {
        mutableStateOf(loaded.pending?.rowId ?: UUID.randomUUID().toString())
    }
    var rowId by rowIdState
    val operationIdState = rememberSaveable {
        mutableStateOf(loaded.pending?.operationId ?: UUID.randomUUID().toString())
    }
    var operationId by operationIdState
    val errorState = remember {
        mutableStateOf(if (loaded.pending != null) financeText(english, "Há uma tentativa não confirmada. Confira os dados e tente salvar novamente.", "An unconfirmed attempt was recovered. Review it and retry saving.") else "")
    }
    var error by errorState
    val busyState = remember {
        mutableStateOf(false)
    }
    var busy by busyState
    // Cleared when the panel leaves composition. The flag is passed to the persist and content
    // helpers and read for shortcut visibility, so later work can see that the panel is gone.
    val alive = remember {
        AtomicBoolean(true)
    }
    DisposableEffect(Unit) {
        onDispose {
            alive.set(false)
        }
    }
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Rebuilt when adding or the store changes. When not adding, the guard always answers false.
    // Otherwise it uses the factory's validator, then an owner session guard, and for guests a
    // captured check of access, session absence and the local marker.
    val sessionGuard: () -> Boolean = remember(adding, financeStore) {
        if (!adding) return@remember { false }
        val validator = guardFactory?.invoke()
        if (guardFactory != null && validator != null) return@remember validator
        if (settings.owner != null) return@remember EffectiveAccessRuntime.currentSessionOwnerGuard(settings.owner) { DriverHistoryStore.ownerUnchanged(settings.owner) }
        // The guest path reads the "session" entry of the drivemax_auth preferences in each of its
        // checks.
        val authPreferences = appContext.getSharedPreferences("drivemax_auth", Context.MODE_PRIVATE)
        FinanceGuestGuardR325.capture(
            accessEligible = {
                EffectiveAccessRuntime.current().userId == null && DriverHistoryStore.ownerUnchanged(null)
            },
            sessionAbsent = {
                authPreferences.getString("session", null).isNullOrEmpty()
            },
            localMarker = {
                // Read-only view of the stored session marker.
                val markerStore = object : SessionStore {
                    // Load reads the stored marker; save and clear do nothing, so building the
                    // guard cannot change the session.
                    override fun load(): String? = authPreferences.getString("session", null)
                    override fun save(value: String) = Unit
                    override fun clear() = Unit
                }
                AuthRepository(markerStore, { _, _, _, _ -> throw IllegalStateException("Guest finance guard has no transport") }).sessionGuard()
            }
        )
    }
    // Passes the state holders themselves, not their values, so the helper can read and write the
    // panel state after this composition.
    fun persist() = financePanelR325Persist(
        english, scope, busyState, pendingContentState, amountState, errorState, dateValueState, titleState, kindState,
        financeStore, rawState, tabState, editingState, rowIdState, operationIdState, alive, sessionGuard, indexState, addingState
    )
    // Refused while busy, already editing or holding a pending attempt. It starts a blank expense
    // dated today with new ids, and editing = null marks a new row.
    fun addEntry() {
        if (busy || adding || pendingContent != null) return
        editing = null
        adding = true
        title = ""
        amount = ""
        dateValue = financeDateValue(LocalDate.now().toString())
        kind = "expense"
        rowId = UUID.randomUUID().toString()
        operationId = UUID.randomUUID().toString()
        error = ""
    }
    fun editEntry(array: JSONArray) {
        // Clamps the index the same way the viewer does; a null record at that position leaves
        // every field unchanged.
        if (busy || adding || pendingContent != null || array.length() == 0) return
        val safeIndex = index.coerceIn(0, array.length() - 1)
        val item = array.optJSONObject(safeIndex) ?: return
        editing = safeIndex
        title = item.optString("title")
        amount = FinanceDocumentR325.editAmount(item, english)
        dateValue = financeDateValue(item.optString("date"))
        kind = item.optString("kind", "expense")
        // Edits also get new row and operation ids; which record changes is carried by editing.
        rowId = UUID.randomUUID().toString()
        operationId = UUID.randomUUID().toString()
        adding = true
        error = ""
    }
    // Restores the tab and fields from the pending attempt but leaves rowId and operationId as
    // they stand in state.
    fun resumeAttempt() {
        if (busy) return
        val pending = pendingContent ?: return
        tab = pending.tab
        editing = pending.index
        title = pending.fields.title
        amount = pending.fields.amount
        dateValue = financeDateValue(pending.fields.date)
        kind = pending.fields.kind
        adding = true
    }
    RefinedTitle("Despesas e custos", "Expenses and costs")
    // An unreadable store shows only this message; the editor, list and shortcuts are never
    // composed.
    if (loaded.problem) {
        Text(financeText(english, "Não foi possível abrir este histórico com segurança. Os registros foram preservados.", "This history could not be opened safely. Stored records were preserved."), color = MaterialTheme.colorScheme.error)
        return
    }
    // Parsing reruns only when raw changes. A tab missing from the document shows as an empty
    // list.
    val document = remember(raw) { FinanceDocumentR325.document(raw) }
    val array = document.optJSONArray(tab) ?: JSONArray()
    // Hidden while editing. Switching tabs resets the position to the first record.
    if (!adding) SettingsChoice(financeText(english, "Consultar", "View"), listOf("entries" to financeText(english, "Lançamentos", "Entries"), "recurring" to financeText(english, "Recorrentes", "Recurring"), "goals" to if (english) "Goals" else "Metas"), tab) {
        tab = it
        index = 0
    }
    if (adding) RefinedCard {
        // The content composable receives the same holders as persist, so saving and editing see
        // one shared state; with makes it the receiver of invoke.
        with(FinancePanelR325Content(
            titleState, kindState, dateValueState, pendingContentState, amountState, english, financeStore, rawState,
            tabState, editingState, rowIdState, operationIdState, alive, sessionGuard, scope, indexState, addingState,
            busyState, errorState
        )) { invoke() }
        if (pendingContent != null) {
            Text(financeText(english, "O rascunho será mantido se a conta, sessão ou histórico mudar antes de confirmar.", "The draft is retained if the account, session or history changes before confirmation."))
        }
    } else {
        if (array.length() == 0) Text(financeText(english, "Nenhum registro.", "No entries."))
        else {
            // The index is clamped for display, so a stale index after a shrink shows the last
            // record.
            val at = index.coerceIn(0, array.length() - 1)
            val current = array.optJSONObject(at)
            if (current == null) Text(financeText(english, "Registro inválido preservado; revise este histórico.", "An invalid record was preserved; review this history."))
            else RefinedCard {
                Text(current.optString("title"))
                val displayAmount = FinanceDocumentR325.amount(current)
                RefinedResult(financeText(english, "Valor", "Amount"), displayAmount.cents?.let { DisplayAmounts.moneyCents(it) } ?: financeText(english, "Valor indisponível", "Amount unavailable"))
                Text(FinanceDateR372.display(current.optString("date")))
                if (tab == "entries") Text(if (current.optString("kind") == "income") financeText(english, "Receita", "Income") else financeText(english, "Despesa", "Expense"))
                // For legacy sub-cent amounts, the rounded cents are shown above and the stored
                // original is appended here.
                if (displayAmount.legacyFraction) Text(financeText(english, "Registro antigo com fração de centavo. Exibição arredondada; valor original preservado: ", "Legacy sub-cent value. Rounded display; preserved original amount: ") + displayAmount.original, style = MaterialTheme.typography.bodySmall)
            }
            Row {
                TextButton(onClick = { index -= 1 }, enabled = index > 0) { Text("‹") }
                Text("${at + 1}/${array.length()}")
                TextButton(onClick = { index += 1 }, enabled = index < array.length() - 1) { Text("›") }
            }
        }
        // Editing is blocked while a pending attempt exists, so the resume path is the only way
        // back into the editor.
        if (array.length() > 0) TextButton(
            onClick = { editEntry(array) },
            enabled = pendingContent == null
        ) { Text(financeText(english, "Editar", "Edit")) }
        if (pendingContent != null) DriveMaxButton(onClick = { resumeAttempt() }, modifier = Modifier.fillMaxWidth()) { Text(financeText(english, "Continuar tentativa pendente", "Resume pending attempt")) }
        DriveMaxButton(
            onClick = { addEntry() },
            enabled = pendingContent == null,
            modifier = Modifier.fillMaxWidth()
        ) { Text(financeText(english, "Adicionar", "Add")) }
        if (tab == "entries") {
            // Pairs each record's amount with an income flag. A null record contributes
            // Display(null), and any kind other than "income", including a missing one, counts as
            // not income.
            val balance = FinanceMoneyR325.balance(
                (0 until array.length()).map { array.optJSONObject(it).let { item -> (item?.let { FinanceDocumentR325.amount(it) } ?: FinanceMoneyR325.Display(null)) to (item?.optString("kind") == "income") } }
            )
            RefinedResult(
                financeText(english, "Saldo dos lançamentos", "Entry balance"),
                balance.cents?.let { DisplayAmounts.moneyCents(it) } ?: financeText(english, "Total indisponível; revise os registros.", "Total unavailable; review the records."),
                signedNumber = balance.cents?.toDouble()
            )
            if (balance.legacyFraction) Text(financeText(english, "Registros antigos: o saldo soma os mesmos centavos arredondados exibidos em cada registro. Os valores originais não foram alterados.", "Legacy entries: the balance sums the same rounded cents displayed per record. Original stored amounts were not changed."), style = MaterialTheme.typography.bodySmall)
        }
    }
    if (error.isNotEmpty()) Text(error, modifier = Modifier.testTag("finance-error"), color = MaterialTheme.colorScheme.error)
    // Each shortcut's enabled rule mirrors the on-screen buttons. Save checks adding again at
    // click time, since the action can fire after state has changed.
    PageShortcutR361(
        actions = listOf(
            PageShortcutActionR361(
                "include",
                financeText(english, "Adicionar", "Add"),
                Icons.Outlined.Add,
                enabled = !busy && !adding && pendingContent == null
            ) { addEntry() },
            PageShortcutActionR361(
                "edit",
                financeText(english, "Alterar", "Edit"),
                Icons.Outlined.Edit,
                enabled = !busy && !adding && pendingContent == null && array.length() > 0 &&
                    array.optJSONObject(index.coerceIn(0, array.length() - 1)) != null
            ) { editEntry(array) },
            PageShortcutActionR361(
                "save",
                financeText(english, "Salvar", "Save"),
                Icons.Outlined.Save,
                enabled = !busy && adding
            ) { if (adding) persist() },
            PageShortcutActionR361(
                "pending",
                financeText(english, "Pendentes", "Pending"),
                Icons.Outlined.Schedule,
                enabled = !busy && pendingContent != null
            ) { resumeAttempt() }
        ),
        scopeKey = "finance:$owner:$tab",
        visible = alive.get()
            && DriverHistoryStore.ownerUnchanged(owner),
        label = financeText(english, "Atalhos dos lançamentos", "Entry shortcuts")
    )
}
