/*
 * Draws a finance entry form and saves what it holds. The class keeps the screen's state holders
 * and draws the title, amount, kind and date fields with save and cancel buttons. The save button
 * passes all of these holders to financePanelR325Persist. That function validates and prepares an
 * attempt only when none is kept, stores it in attemptState, runs the store save on the IO
 * dispatcher, and writes the outcome back into the same holders. While an attempt is kept or a
 * save is running, the inputs stay disabled, so a retry sends the prepared attempt unchanged.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state holders belong to the caller, and this class only reads and writes them. The save
 * button must pass these same instances to financePanelR325Persist so both sides see one state. en
 * selects English labels; otherwise the labels are Portuguese.
 */
internal class FinancePanelR325Content(
    private val titleState: MutableState<String>,
    private val kindState: MutableState<String>,
    private val dateState: MutableState<TextFieldValue>,
    private val attemptState: MutableState<FinanceAttemptR325?>,
    private val amountState: MutableState<String>,
    private val en: Boolean,
    private val store: FinanceStoreR325,
    private val dataRawState: MutableState<String?>,
    private val tabState: MutableState<String>,
    private val editingState: MutableState<Int?>,
    private val rowIdState: MutableState<String>,
    private val operationIdState: MutableState<String>,
    private val alive: AtomicBoolean,
    private val sessionGuard: () -> Boolean,
    private val scope: CoroutineScope,
    private val indexState: MutableIntState,
    private val addingState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) {
    @Composable
    operator fun ColumnScope.invoke() {
            // Inputs lock while a save runs or while a prepared attempt is kept. Persist skips
            // validation when an attempt exists, so any edit made during that time would not be
            // saved.
            val entryInputAvailable = !busyState.value && attemptState.value == null
            // Text longer than 120 characters is cut to its first 120 rather than rejected.
            OutlinedTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it.take(120) },
                label = { Text(if (en) "Title" else "Título") },
                singleLine = true,
                enabled = entryInputAvailable,
                modifier = Modifier.fillMaxWidth().testTag("finance-title")
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Passes -100 to FinanceMoneyR325.adjust. A null result leaves the field as it
                // was.
                OutlinedButton(
                    onClick = {
                        FinanceMoneyR325.adjust(amountState.value, -100L, en)?.let { amountState.value = it }
                    },
                    enabled = entryInputAvailable,
                    modifier = Modifier.widthIn(min = 44.dp)
                    ) { Text("-") }
                NumericTextFieldR345(
                    amountState.value,
                    {
                        // A change longer than 32 characters, or one containing anything other
                        // than digits, '.' or ',', is dropped whole and the previous text stays.
                        // The two-decimal rule is checked only at save time by
                        // FinanceMoneyR325.parse.
                        if (it.length <= 32 && it.matches(Regex("[0-9.,]*"))) amountState.value = it
                    },
                    Modifier.weight(1f).testTag("finance-amount"),
                    RefinedNumberFormat.MONEY,
                    { Text(if (en) "Amount" else "Valor") },
                    entryInputAvailable,
                    true,
                    DriveMaxFieldText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                // Same as the minus button, but passes +100 to adjust.
                OutlinedButton(
                    onClick = {
                        FinanceMoneyR325.adjust(amountState.value, 100L, en)?.let { amountState.value = it }
                    },
                    enabled = entryInputAvailable,
                    modifier = Modifier.widthIn(min = 44.dp)
                ) { Text("+") }
            }
            Text(
                if (en) {
                    "At most two decimal places; saving never rounds the amount."
                } else {
                    "Até duas casas decimais; sem arredondamento ao salvar."
                },
                style = MaterialTheme.typography.bodySmall
            )
            // The kind choice appears only on the entries tab. On other tabs, kindState still goes
            // into the saved fields with whatever value it holds.
            if (tabState.value == "entries") {
                if (entryInputAvailable) {
                    SettingsChoice(
                        label = if (en) "Type" else "Tipo",
                        options = listOf(
                            "expense" to if (en) "Expense" else "Despesa",
                            "income" to if (en) "Income" else "Receita"
                        ),
                        selected = kindState.value,
                        onSelect = { kindState.value = it }
                    )
                } else {
                    // While inputs are locked, the kind is shown as plain text. Any value other
                    // than "income" reads as expense.
                    Text(
                        if (kindState.value == "income") {
                            if (en) "Income" else "Receita"
                        } else {
                            if (en) "Expense" else "Despesa"
                        }
                    )
                }
            }
            // Each change goes through FinanceDateR372.edit, which returns reformatted text and a
            // new selection. Composition is set to null so a pending composing range cannot point
            // into text whose length may have changed.
            OutlinedTextField(
                value = dateState.value,
                onValueChange = { next ->
                    val edit = FinanceDateR372.edit(
                        next.text,
                        next.selection.start,
                        next.selection.end
                    )
                    dateState.value = next.copy(
                        text = edit.text,
                        selection = TextRange(edit.start, edit.end),
                        composition = null
                    )
                },
                label = { Text(if (tabState.value == "recurring") {
                    // On the recurring tab the field asks for a starting month instead of a full
                    // date.
                    if (en) "First month (YYYY-MM)" else "Mês inicial (AAAA-MM)"
                } else if (en) "Date (YYYY-MM-DD)" else "Data (AAAA-MM-DD)") },
                singleLine = true,
                enabled = entryInputAvailable,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().testTag("finance-date")
            )
            if (tabState.value == "recurring") Text(
                if (en) {
                    "Monthly repeat; record settlement in Entries."
                } else {
                    "Repetição mensal; registre a quitação em Lançamentos."
                },
                style = MaterialTheme.typography.bodySmall
            )
            // The button stays enabled while an attempt is kept, because pressing it retries or
            // checks that attempt.
            DriveMaxButton(
                onClick = {
                    financePanelR325Persist(
                        en, scope, busyState, attemptState, amountState, errorState, dateState,
                        titleState, kindState, store, dataRawState, tabState, editingState,
                        rowIdState, operationIdState, alive, sessionGuard, indexState, addingState
                    )
                },
                enabled = !busyState.value,
                modifier = Modifier.fillMaxWidth().testTag("finance-save")
            ) {
                // The order matters. An attempt with an unknown outcome comes before a plain kept
                // attempt, which comes before busy. During a retry, an attempt is kept and busy is
                // true at the same time, so "Retry save" shows rather than "Saving...".
                when {
                    attemptState.value?.operationUnknown == true ->
                        Text(if (en) "Check operation" else "Conferir operação")
                    attemptState.value != null ->
                        Text(if (en) "Retry save" else "Repetir gravação")
                    busyState.value -> Text(if (en) "Saving..." else "Salvando...")
                    else -> Text(if (en) "Save" else "Salvar")
                }
            }
            // Cancel only closes the form. A kept attempt and the typed fields stay in their state
            // holders.
            TextButton(
                onClick = { addingState.value = false },
                enabled = !busyState.value
            ) { Text(if (en) "Cancel" else "Cancelar") }
    }
}

/**
 * The form's save: validates amount and date, prepares the document once, then saves it off the
 * main thread; the outcome is reported through errorState.
 */
internal fun financePanelR325Persist(
    en: Boolean,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    attemptState: MutableState<FinanceAttemptR325?>,
    amountState: MutableState<String>,
    errorState: MutableState<String>,
    dateState: MutableState<TextFieldValue>,
    titleState: MutableState<String>,
    kindState: MutableState<String>,
    store: FinanceStoreR325,
    dataRawState: MutableState<String?>,
    tabState: MutableState<String>,
    editingState: MutableState<Int?>,
    rowIdState: MutableState<String>,
    operationIdState: MutableState<String>,
    alive: AtomicBoolean,
    sessionGuard: () -> Boolean,
    indexState: MutableIntState,
    addingState: MutableState<Boolean>
) {
    // Returns at once if a save is already running, in addition to the button being disabled.
    if (busyState.value) return
    // Validation and preparation run only for a fresh save. When an attempt is kept, that same
    // prepared attempt is sent again, so a retry sends exactly what the first try prepared.
    if (attemptState.value == null) {
        val parsed = FinanceMoneyR325.parse(amountState.value)
        parsed.issue?.let {
            // The amount problem becomes a localized message, and nothing is prepared.
            errorState.value = FinanceMoneyR325.message(it, en)
            return
        }
        // The date must canonicalize. A null result stops the save before any document work
        // starts.
        val canonicalDate = FinanceDateR372.canonical(dateState.value.text)
        if (canonicalDate == null) {
            errorState.value = if (en) "Enter a valid date: DD/MM/YYYY." else "Informe uma data válida: DD/MM/AAAA."
            return
        }
        // The raw amount text goes into the fields, not the parsed value.
        val fields = FinanceFieldsR325(titleState.value, amountState.value, canonicalDate, kindState.value)
        // Any exception from prepare, whatever its cause, becomes one generic message. Nothing has
        // reached the store at this point.
        val prepared = runCatching {
            FinanceDocumentR325.prepare(store.scope, dataRawState.value, tabState.value, editingState.value, fields, rowIdState.value, operationIdState.value)
        }
        if (prepared.isFailure) {
            errorState.value = if (en) "Review description, amount and date. Nothing was saved." else "Revise descrição, valor e data. Nada foi salvo."
            return
        }
        // The attempt is stored before the save starts. If the save fails or is interrupted, the
        // attempt is still there for the next tap.
        attemptState.value = prepared.getOrThrow()
    }
    val pending = attemptState.value ?: return
    // Busy is set before the coroutine starts, so a second tap returns early instead of launching
    // a second save.
    busyState.value = true
    // Clears the previous message so a stale error is not shown while saving.
    errorState.value = ""
    // The save completes only while the panel is still composed and the session check still
    // passes; the store receives the combined check and calls it itself.
    val completionGuard: () -> Boolean = { alive.get() && sessionGuard() }
    scope.launch {
        try {
            // The store gets the attempt as it was journaled, without the panel's unknown-outcome mark.
            val result = withContext(Dispatchers.IO) { store.save(pending.copy(operationUnknown = false), completionGuard) }
            // If the panel left composition during the save, nothing is written back.
            if (!alive.get()) return@launch
            if (result.confirmed) {
                dataRawState.value = result.raw
                // When editing an existing row, its index is kept. A new row is taken to be the
                // last element of the current tab's array in the saved document. For example, 3
                // rows after the save gives index 2, and a missing array gives 1 - 1 = 0.
                indexState.intValue = pending.index
                    ?: ((FinanceDocumentR325.document(result.raw).optJSONArray(tabState.value)?.length() ?: 1) - 1)
                // Clearing the attempt unlocks the inputs and resets the button label to Save.
                attemptState.value = null
                addingState.value = false
                editingState.value = null
                errorState.value = ""
            } else {
                // An unconfirmed save may or may not have been stored: the kept attempt is then
                // checked on the next tap.
                if (result.failure == FinanceStoreR325.Failure.UNCONFIRMED) attemptState.value = pending.copy(operationUnknown = true)
                // Failures other than UNCONFIRMED leave the kept attempt unmarked, so the next tap
                // sends it again as it is. Context and conflict failures ask the user to reopen
                // the screen; every other failure asks for a retry.
                errorState.value = when (result.failure) {
                    FinanceStoreR325.Failure.CONTEXT_CHANGED, FinanceStoreR325.Failure.CONFLICT ->
                        if (en) "The account, session or history changed. Reopen this screen; your attempt was preserved."
                        else "A conta, a sessão ou o histórico mudou. Reabra esta tela; sua tentativa foi preservada."
                    else ->
                        if (en) "Saving could not be confirmed. Your attempt is retained; retry saving."
                        else "Não foi possível confirmar a gravação. A tentativa continua aqui; tente salvar novamente."
                }
            }
        } finally {
            // Skipped once the panel is gone, so no state is written after it leaves composition.
            if (alive.get()) busyState.value = false
        }
    }
}
