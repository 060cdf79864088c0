/*
 * Builds the private trip workspace. An entry composable resolves an owner guard, a quote store, a
 * ledger and a print action. A content composable loads the owner's quotes and ledger entries and
 * shows either one record's trip form or the records list. The form keeps its state in many
 * MutableState holders and sends every user event through handleTripFlowEvent, which calls
 * persist, confirm, showReceipts and the two-step unconfirm helpers. Before any store or ledger
 * write, those helpers check the owner guard and a known conflict (the saved revision against the
 * current quote's revision). After each successful write they reset the saved baseline, which the
 * pending-edit and conflict checks compare against.
 */
package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.platform.testTag
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import java.time.ZoneId
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import kotlin.collections.emptySet
import kotlin.collections.intersect
import androidx.compose.foundation.layout.ColumnScope

// Entry composable of the private trip workspace: resolves the context, the owner guard,
// the quote store and ledger, and the print action, then hands them to the content composable.
@Composable
fun PrivateTripWorkspaceR354(
    owner: String,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    onOpenCriteria: () -> Unit,
    openId: String? = null,
    requestReceipt: Boolean = false,
    onOpened: () -> Unit = {},
    onHome: () -> Unit = {},
    onPresentationChanged: suspend () -> Unit = {}
) {
    // The context feeds the store, the ledger and the print action, so a new context rebuilds the
    // print lambda below.
    val context = LocalContext.current
    // Remembered per owner, so a new owner gets a new guard. The check handed over passes only
    // while DriverHistoryStore reports the owner unchanged and the current access runtime is not
    // blocked.
    val ownerGuard = remember(owner) {
        EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
            DriverHistoryStore.ownerUnchanged(owner) && !EffectiveAccessRuntime.current().blocked
        }
    }
    // Keyed on both owner and guard so the store and the ledger are always rebuilt together and
    // never serve different owners.
    val store = remember(owner, ownerGuard) { PrivateTripQuoteStore(context, owner, ownerGuard) }
    // Built with the same keys as the store. Confirmations write through both, so both must belong
    // to the same owner and guard.
    val ledger = remember(owner, ownerGuard) { PrivateTripLedger(context, owner, ownerGuard) }
    // Passed on as a remember key of the content composable, so any change in this value makes the
    // content read the quotes and ledger again.
    val revision = privateTripRevision(owner)
    // Remembered so the lambda keeps one identity across recompositions until the context, the
    // owner or the guard change. Printing always goes through the same guard as the store and the
    // ledger.
    val onPrint = remember(context, owner, ownerGuard) {
        { chosen: List<PrivateTripQuote>, receipts: Map<String, PrivateTripEntry>, payments: Map<String, List<PrivateTripEntry>> ->
            PrivateTripPrint.print(context, owner, chosen, receipts, payments, ownerGuard)
        }
    }
    // The arguments are positional, so their order must follow the content composable's parameter
    // list exactly.
    PrivateTripWorkspaceContentR355(
        owner, criteria, basis, store, ledger, ownerGuard, revision, openId,
        requestReceipt, onOpened, onHome, onPresentationChanged, onPrint
    )
}

/**
 * Loads the owner's quotes and ledger entries and shows either the trip form for the active
 * record or the records list. Nothing is shown while [ownerGuard] refuses the owner.
 */
@Composable
fun PrivateTripWorkspaceContentR355(
    owner: String,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    store: PrivateTripQuoteStore,
    ledger: PrivateTripLedger,
    ownerGuard: () -> Boolean,
    revision: Any?,
    openId: String? = null,
    requestReceipt: Boolean = false,
    onOpened: () -> Unit = {},
    onHome: () -> Unit = {},
    onPresentationChanged: suspend () -> Unit = {},
    onPrint: (
        List<PrivateTripQuote>,
        Map<String, PrivateTripEntry>,
        Map<String, List<PrivateTripEntry>>
    ) -> Unit,
) {
    // Bumped after a local removal so the records are read again.
    var localRevision by androidx.compose.runtime.remember(owner) {
        // Keyed on owner, so switching owners starts the counter again at zero.
        androidx.compose.runtime.mutableIntStateOf(0)
    }
    // Recomputed in composition whenever a key changes: a new owner, store, ledger, outside
    // revision or local removal. All reads happen synchronously here.
    val loaded = androidx.compose.runtime.remember(
        owner,
        store,
        ledger,
        revision,
        localRevision,
    ) {
        // Wraps the whole read so a refused guard or a throwing store or ledger becomes a failed
        // Result instead of an exception during composition.
        runCatching {
            // check throws IllegalStateException when the guard refuses, so a refused owner never
            // yields data.
            check(ownerGuard())
            // The Triple holds, in order, the quotes, the ledger entries and the wallet
            // adjustments. They are read back as first, second and third below.
            Triple(store.all(), ledger.entries(), ledger.adjustmentEntries())
        }
    }
    // Saveable and keyed by owner, so the chosen screen survives recreation. A new owner starts on
    // the form with a fresh draft.
    var showForm by androidx.compose.runtime.saveable.rememberSaveable(owner) {
        androidx.compose.runtime.mutableStateOf(true)
    }
    var activeId by androidx.compose.runtime.saveable.rememberSaveable(owner) {
        // A random id gives a new draft an identity before it is saved. No stored quote carries
        // it, so the form receives a null quote for it.
        androidx.compose.runtime.mutableStateOf(UUID.randomUUID().toString())
    }
    // Tells the form to open directly on its receipts. It is cleared whenever the user goes back
    // to the list.
    var startReceipts by androidx.compose.runtime.saveable.rememberSaveable(owner) {
        androidx.compose.runtime.mutableStateOf(false)
    }
    // Keeps each form's saveable state under its record id, so going back to a record restores
    // that form's rememberSaveable fields until removeState drops them.
    val savedForms = androidx.compose.runtime.saveable.rememberSaveableStateHolder()
    // Local helper that switches the form to an existing record, optionally starting on its
    // receipts.
    fun open(record: PrivateTripQuote, openReceipts: Boolean = false) {
        activeId = record.id
        startReceipts = openReceipts
        showForm = true
    }
    // Restarts when the requested id or the loaded data changes, and acts only after a successful
    // load. If the id is missing or deleted, nothing opens but onOpened still runs. A failed load
    // waits for the next one without calling onOpened.
    androidx.compose.runtime.LaunchedEffect(openId, loaded) {
        // Example: openId "abc" with a stored, undeleted quote "abc" opens it, with requestReceipt
        // deciding whether the receipts show first.
        if (openId != null && loaded.isSuccess) {
            loaded.getOrThrow().first.firstOrNull { it.id == openId && !it.deleted }?.let {
                open(it, requestReceipt)
            }
            onOpened()
        }
    }
    // Checked at every composition. A refusing or throwing guard counts as a refusal and draws
    // nothing at all.
    if (!runCatching { ownerGuard() }.getOrDefault(false)) return
    // On a failed load, shows the error text and returns from the composable inside getOrElse, so
    // nothing below is drawn.
    val data = loaded.getOrElse {
        Text(
            "Não foi possível consultar os registros. Nenhum dado foi alterado.",
            Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    // All quotes are kept here, deleted ones included. The list and the form filter them
    // themselves.
    val quotes = data.first
    val entries = data.second
    val adjustments = data.third
    // Holds the newest callback, so the effect below calls it without restarting when only the
    // callback changes.
    val presentationChanged by androidx.compose.runtime.rememberUpdatedState(onPresentationChanged)
    // Fires on every change of showForm or activeId. It notifies only while the list is visible,
    // for example right after leaving a form.
    androidx.compose.runtime.LaunchedEffect(showForm, activeId) {
        if (!showForm) {
            presentationChanged()
        }
    }
    if (showForm) {
        // Composed only while the form shows, so system back returns to the list. It also clears
        // startReceipts so a later open does not jump to receipts.
        androidx.activity.compose.BackHandler {
            showForm = false
            startReceipts = false
        }
        // Scopes the form's saveable state to the active id. After a save, onSaved drops that
        // state and bumps localRevision so the records are read again.
        savedForms.SaveableStateProvider(activeId) {
            // The quote is looked up among the loaded quotes by the active id, and is null for a
            // fresh draft that has never been saved.
            PrivateTripFormR354(
                owner = owner,
                id = activeId,
                quote = quotes.firstOrNull { it.id == activeId },
                entries = entries,
                criteria = criteria,
                basis = basis,
                store = store,
                ledger = ledger,
                ownerGuard = ownerGuard,
                startReceipts = startReceipts,
                onSaved = {
                    savedForms.removeState(activeId)
                    localRevision++
                },
                onRecords = {
                    showForm = false
                    startReceipts = false
                },
                onHome = onHome,
                onPresentationChanged = onPresentationChanged,
                onPrint = onPrint,
            )
        }
        // Returning here keeps the records list from being drawn under the form.
        return
    }
    // Deletion goes through canDelete, which also needs the guard and ledger.canDelete, with any
    // exception counting as false. The revision is bumped only when store.remove reports true, so
    // a failed removal does not reload. A new record gets a fresh random id, and so a fresh
    // saveable slot.
    PrivateTripRecordsR354(
        quotes,
        entries,
        adjustments,
        onNew = {
            activeId = UUID.randomUUID().toString()
            startReceipts = false
            showForm = true
        },
        onOpen = { r, receipts -> open(r, receipts) },
        canDelete = { q -> runCatching { ownerGuard() && ledger.canDelete(q.id) }.getOrDefault(false) },
        onDelete = {
            store.remove(it).also { removed ->
                if (removed) localRevision = localRevision + 1
            }
        },
        onPrint = onPrint,
    )
}

// This file shows one part of the private trip workspace: the logic that opens a draft
// form, the step that advances to a new draft, and the helpers that read the
// presentation state and start a new draft.

// Opens the form for the given quote, or for a fresh draft id when there is none.
private fun open(
    activeId: MutableState<String>,
    startReceipts: MutableState<Boolean>,
    showForm: MutableState<Boolean>,
    q: PrivateTripQuote?,
    receipts: Boolean = false,
) {
    // A null quote falls back to a fresh random id, so this helper opens a new draft as well as an
    // existing record.
    activeId.value = q?.id ?: UUID.randomUUID().toString()
    // The receipts flag is stored together with the id so the form reads both on its first
    // composition.
    startReceipts.value = receipts
    showForm.value = true
}

// Moves on to a new draft only while the expected form is still active and the owner
// guard accepts; a failing guard counts as a refusal.
internal fun nextDraft(
    savedForms: SaveableStateHolder,
    activeId: MutableState<String>,
    ownerGuard: () -> Boolean,
    startReceipts: MutableState<Boolean>,
    showForm: MutableState<Boolean>,
    localRevision: MutableIntState,
    expectedId: String,
): Boolean {
    // Advances only if the expected draft is still the active one and the guard passes. Example:
    // expectedId "a" while "b" is active returns false and changes nothing. A throwing guard also
    // returns false.
    if (expectedId != activeId.value || !runCatching { ownerGuard() }.getOrDefault(false)) return false
    // Drops the finished draft's saveable state so the holder does not keep its fields.
    savedForms.removeState(expectedId)
    // A new random id gives the next draft a fresh form state.
    activeId.value = UUID.randomUUID().toString()
    // The counter bump makes the content composable read the records again. The true result tells
    // the caller the switch happened.
    startReceipts.value = false; showForm.value = true; localRevision.intValue += 1
    return true
}

/**
 * Returns whatever callback the updated-state holder holds right now, so callers always get the
 * newest one.
 */
private fun presentationChanged(presentationChanged: State<suspend () -> Unit>): suspend () -> Unit =
    presentationChanged.value

private fun openNewDraft(
    activeId: MutableState<String>,
    startReceipts: MutableState<Boolean>,
    showForm: MutableState<Boolean>,
) {
    // Passing no quote makes open pick a fresh random id and start without receipts.
    open(activeId, startReceipts, showForm, null)
}

// State getters and setters, validation, the owner guard, failure reporting and the reload flow
// of the PrivateTripWorkspaceR354 workspace.

private fun getCurrentQuote(current: MutableState<PrivateTripQuote?>): PrivateTripQuote? = current.value
/**
 * Each accessor pair only reads or writes the holder it is given. The form's remembered holders
 * remain the single place the state lives.
 */
private fun setCurrentQuote(current: MutableState<PrivateTripQuote?>, quote: PrivateTripQuote?) { current.value = quote }
private fun getFields(fields: MutableState<Map<String, String>>): Map<String, String> = fields.value
private fun setFields(fields: MutableState<Map<String, String>>, map: Map<String, String>) { fields.value = map }
private fun getLastSavedFields(lastSavedFields: MutableState<Map<String, String>>): Map<String, String> = lastSavedFields.value
private fun setLastSavedFields(lastSavedFields: MutableState<Map<String, String>>, map: Map<String, String>) { lastSavedFields.value = map }
/**
 * The last saved revision uses -1 when no quote exists, matching the fallback in baselineMatches.
 */
private fun getLastSavedRevision(lastSavedRevision: MutableIntState): Int = lastSavedRevision.value
private fun setLastSavedRevision(lastSavedRevision: MutableIntState, i: Int) { lastSavedRevision.value = i }
private fun getLastSavedShowHome(lastSavedShowHome: MutableState<Boolean>): Boolean = lastSavedShowHome.value
private fun setLastSavedShowHome(lastSavedShowHome: MutableState<Boolean>, z: Boolean) { lastSavedShowHome.value = z }
private fun getStage(stage: MutableIntState): Int = stage.value
private fun setStage(stage: MutableIntState, i: Int) { stage.value = i }
private fun getReceiptsView(receiptsView: MutableState<Boolean>): Boolean = receiptsView.value
private fun setReceiptsView(receiptsView: MutableState<Boolean>, z: Boolean) { receiptsView.value = z }
/**
 * Same as presentationChanged: it returns the holder's current callback.
 */
private fun getPresentationChanged(presentationChanged: State<suspend () -> Unit>): suspend () -> Unit = presentationChanged.value
private fun getShowHome(showHome: MutableState<Boolean>): Boolean = showHome.value
private fun setShowHome(showHome: MutableState<Boolean>, z: Boolean) { showHome.value = z }
private fun getEntries(entries: MutableState<List<PrivateTripEntry>>): List<PrivateTripEntry> = entries.value
private fun setEntries(entries: MutableState<List<PrivateTripEntry>>, list: List<PrivateTripEntry>) { entries.value = list }
private fun getErrors(errors: MutableState<Map<String, String>>): Map<String, String> = errors.value
private fun setErrors(errors: MutableState<Map<String, String>>, map: Map<String, String>) { errors.value = map }
private fun getMessage(message: MutableState<String?>): String? = message.value
private fun setMessage(message: MutableState<String?>, s: String?) { message.value = s }
private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, z: Boolean) { busy.value = z }
private fun getReceiptIntent(receiptIntent: MutableState<String>): String = receiptIntent.value
private fun setReceiptIntent(receiptIntent: MutableState<String>, s: String) { receiptIntent.value = s }
private fun getAdvanceIntent(advanceIntent: MutableState<String>): String = advanceIntent.value
private fun setAdvanceIntent(advanceIntent: MutableState<String>, s: String) { advanceIntent.value = s }
private fun getSubmitted(submitted: MutableState<Boolean>): Boolean = submitted.value
private fun setSubmitted(submitted: MutableState<Boolean>, z: Boolean) { submitted.value = z }
/**
 * The pending payment request is reused by confirm when a retry has the same phase, amount and
 * trip.
 */
private fun getPending(pending: MutableState<PrivateTripPaymentRequestR354?>): PrivateTripPaymentRequestR354? = pending.value
private fun setPending(pending: MutableState<PrivateTripPaymentRequestR354?>, r: PrivateTripPaymentRequestR354?) { pending.value = r }
/**
 * Once true, further Schedule events are ignored until an unconfirmed schedule or a reload sets it
 * back to false.
 */
private fun getScheduleConsumed(scheduleConsumed: MutableState<Boolean>): Boolean = scheduleConsumed.value
private fun setScheduleConsumed(scheduleConsumed: MutableState<Boolean>, z: Boolean) { scheduleConsumed.value = z }
private fun getDeleting(deleting: MutableState<PrivateTripQuote?>): PrivateTripQuote? = deleting.value
private fun setDeleting(deleting: MutableState<PrivateTripQuote?>, quote: PrivateTripQuote?) { deleting.value = quote }
/**
 * The conflict flag stays set once raised. Only reloadLatest clears it, and while it is set the
 * form shows the Reload button.
 */
private fun getConflict(conflict: MutableState<Boolean>): Boolean = conflict.value
private fun setConflict(conflict: MutableState<Boolean>, z: Boolean) { conflict.value = z }
/**
 * Setting reloading to true makes the form compose a LaunchedEffect that runs reloadLatest.
 */
private fun getReloading(reloading: MutableState<Boolean>): Boolean = reloading.value
private fun setReloading(reloading: MutableState<Boolean>, z: Boolean) { reloading.value = z }
/**
 * A non-null value opens the unconfirm dialog, which calls applyUnconfirm with it.
 */
private fun getUnconfirming(unconfirming: MutableState<PrivateTripUnconfirmR359?>): PrivateTripUnconfirmR359? = unconfirming.value
private fun setUnconfirming(unconfirming: MutableState<PrivateTripUnconfirmR359?>, r: PrivateTripUnconfirmR359?) { unconfirming.value = r }

/**
 * Validates the live fields for the given stage against the current quote as the original. An
 * empty map means the stage is valid, and any entry blocks the step that asked.
 */
private fun valid(
    mapping: PrivateTripFlowMappingR354,
    zone: ZoneId,
    fields: MutableState<Map<String, String>>,
    current: MutableState<PrivateTripQuote?>,
    level: Int,
) = mapping.validation(
    stage = level,
    fields = getFields(fields),
    original = getCurrentQuote(current),
    zone = zone
)

/**
 * A guard that throws counts as a refusal, so every caller sees a plain false.
 */
private fun guarded(ownerGuard: () -> Boolean) = runCatching(ownerGuard).getOrDefault(false)

/**
 * Puts the text under the "general" key, which the form shows in the error colour. Clearing the
 * message leaves only the error visible.
 */
private fun failure(
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    text: String,
) {
    setErrors(errors, mapOf("general" to text))
    setMessage(message, null)
}

/**
 * Example: the current revision is 4 and the saved one is 4, so it matches. A new draft has no
 * quote and -1 on both sides, so it also matches. A quote marked deleted never matches.
 */
private fun baselineMatches(
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
) = (getCurrentQuote(current)?.revision ?: -1) == getLastSavedRevision(lastSavedRevision) &&
    getCurrentQuote(current)?.deleted != true

/**
 * True when a conflict was already raised or the current quote no longer matches the saved
 * baseline. Every write checks this before touching the store or the ledger.
 */
private fun knownConflict(
    conflict: MutableState<Boolean>,
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
) = getConflict(conflict) || !baselineMatches(current, lastSavedRevision)

/**
 * Raises the sticky conflict flag, which shows the Reload button, and reports the error. The field
 * values are not touched, so the user's draft stays on screen.
 */
private fun conflictFailure(
    conflict: MutableState<Boolean>,
    english: Boolean,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
) {
    setConflict(conflict, true)
    failure(
        errors,
        message,
        localized(
            english,
            "Este registro foi atualizado em outro lugar. Use Alterar para conferir a versão atual. Sua edição foi mantida.",
            "This record was updated elsewhere. Use Edit to review the current version. Your draft was kept."
        )
    )
}

/**
 * Runs from the form's reload effect. It reads the stored record again and then resets every piece
 * of form state to that record. On any failure it clears reloading and keeps the draft.
 */
private fun reloadLatest(
    mapping: PrivateTripFlowMappingR354,
    store: PrivateTripQuoteStore,
    owner: String,
    ownerGuard: () -> Boolean,
    id: String,
    zone: ZoneId,
    ledger: PrivateTripLedger,
    reloading: MutableState<Boolean>,
    english: Boolean,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    current: MutableState<PrivateTripQuote?>,
    fields: MutableState<Map<String, String>>,
    lastSavedFields: MutableState<Map<String, String>>,
    lastSavedRevision: MutableIntState,
    showHome: MutableState<Boolean>,
    lastSavedShowHome: MutableState<Boolean>,
    stage: MutableIntState,
    entries: MutableState<List<PrivateTripEntry>>,
    receiptsView: MutableState<Boolean>,
    receiptIntent: MutableState<String>,
    advanceIntent: MutableState<String>,
    pending: MutableState<PrivateTripPaymentRequestR354?>,
    submitted: MutableState<Boolean>,
    scheduleConsumed: MutableState<Boolean>,
    conflict: MutableState<Boolean>,
) {
    runCatching {
        // Checks the guard before any read, so a refused owner never reaches the store.
        check(guarded(ownerGuard))
        // Exactly one stored record must carry this id; none or several count as missing.
        val quote = checkNotNull(store.all().singleOrNull { quote -> quote.id == id })
        // A deleted stored record is not reloaded. check throws and the failure branch reports it.
        check(!quote.deleted)
        // store.withCurrent wraps the snapshot read. A null result counts as a failure through
        // checkNotNull.
        checkNotNull(
            store.withCurrent(owner, quote) {
                // The snapshot is a triple of the record, its form values and the current ledger
                // entries.
                reloadLatestSnapshot(mapping, quote, zone, ledger, ownerGuard)
            }
        )
    }.onSuccess { (latest, values, payments) ->
        if (!guarded(ownerGuard)) {
            // The guard is checked again after the reads. On refusal nothing is applied, and only
            // the reloading flag is cleared before the account-changed error.
            setReloading(reloading, false)
            return failure(
                errors,
                message,
                localized(
                    english,
                    "A conta mudou. Sua edição não foi gravada.",
                    "The account changed. Your draft was not saved."
                )
            )
        }
        // Applies the record first, then the fields and their baselines, so the pending-edit and
        // conflict checks agree with the reloaded state.
        setCurrentQuote(current, latest)
        setFields(fields, values)
        // Stores a separate map as the baseline, so fields and baseline start out equal.
        setLastSavedFields(lastSavedFields, values.toMap())
        // Setting the saved revision to the reloaded record's revision makes baselineMatches true
        // again.
        setLastSavedRevision(lastSavedRevision, latest.revision)
        // Show-home and its baseline are both taken from the record, so the reload leaves no
        // pending edit there.
        setShowHome(showHome, mapping.initialShowHome(latest))
        setLastSavedShowHome(lastSavedShowHome, getShowHome(showHome))
        // The stage comes from the record's own state, not from where the user was.
        setStage(stage, mapping.initialStage(latest))
        // The payment entries from the snapshot replace the form's entries, so the phase flags are
        // recomputed.
        setEntries(entries, payments)
        setReceiptsView(receiptsView, false)
        // New intent keys make any later confirmation build a new payment request instead of
        // reusing one from before the reload.
        setReceiptIntent(receiptIntent, UUID.randomUUID().toString())
        setAdvanceIntent(advanceIntent, UUID.randomUUID().toString())
        // Clears a pending request and the submitted flag, so the settlement can be confirmed
        // again.
        setPending(pending, null)
        setSubmitted(submitted, false)
        // Allows scheduling again after a reload.
        setScheduleConsumed(scheduleConsumed, false)
        setErrors(errors, emptyMap())
        setMessage(message, null)
        // Clearing the conflict flag hides the Reload button and lets writes pass knownConflict
        // again.
        setConflict(conflict, false)
        // Cleared last. The conditional LaunchedEffect leaves composition once this is false.
        setReloading(reloading, false)
    }.onFailure {
        // On failure the draft, the conflict flag and all other fields stay as they were, and only
        // the reloading flag and the error change.
        setReloading(reloading, false)
        failure(
            errors,
            message,
            localized(
                english,
                "Não foi possível recarregar este registro. Sua edição foi mantida e nenhum dado foi gravado.",
                "This record could not be reloaded. Your draft was kept and nothing was saved."
            )
        )
    }
}

/**
 * First step of unconfirming. It checks that the record and the ledger still match what the form
 * shows and then stages the action in unconfirming, which opens the dialog. It writes nothing.
 */
private fun prepareUnconfirm(
    ownerGuard: () -> Boolean,
    conflict: MutableState<Boolean>,
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
    english: Boolean,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    store: PrivateTripQuoteStore,
    owner: String,
    ledger: PrivateTripLedger,
    entries: MutableState<List<PrivateTripEntry>>,
    id: String,
    unconfirming: MutableState<PrivateTripUnconfirmR359?>,
    kind: PrivateTripUnconfirmKindR359
) {
    // A refused guard ends silently without any message.
    if (!guarded(ownerGuard)) return
    // A known conflict is reported and nothing is staged.
    if (knownConflict(conflict, current, lastSavedRevision)) return conflictFailure(
        conflict, english, errors, message
    )
    // An unsaved draft has no current quote, so there is nothing to unconfirm.
    val quote = current.value ?: return

    runCatching {
        // Re-checks the ledger and the quote against the stored record before staging the request.
        check(
            store.withCurrent(owner, quote) {
                // Reads fresh entries. For an advance or a settlement, entries that differ from
                // the form's list mean the ledger changed elsewhere, and the request is refused.
                val freshEntries = ledger.entries()
                if (kind != PrivateTripUnconfirmKindR359.SCHEDULE && freshEntries !=
                    entries.value
                ) {
                    error("Check failed.")
                }
                if (kind == PrivateTripUnconfirmKindR359.SCHEDULE) {
                    // A schedule can be unconfirmed only while the quote is confirmed. The ledger
                    // entries are not compared in this case.
                    check(quote.confirmed) { "Check failed." }
                } else {
                    // ADVANCE maps to the advance phase. SETTLEMENT maps to the settlement phase
                    // for the check below.
                    val phase = if (kind == PrivateTripUnconfirmKindR359.ADVANCE) {
                        PrivateTripPaymentPhaseR354.ADVANCE
                    } else {
                        PrivateTripPaymentPhaseR354.SETTLEMENT
                    }
                    // Needs at least one entry of this trip in the matching phase. Example: an
                    // entry with tripId "t1" and phase ADVANCE passes an advance unconfirm for
                    // "t1". For a settlement, any phase other than ADVANCE matches. An entry
                    // without tripId is matched by its own id.
                    check(
                        freshEntries.any {
                            (it.tripId ?: it.id) == id &&
                                (if (phase == PrivateTripPaymentPhaseR354.ADVANCE) {
                                    it.paymentPhase == PrivateTripPaymentPhaseR354.ADVANCE
                                } else {
                                    it.paymentPhase != PrivateTripPaymentPhaseR354.ADVANCE
                                })
                        }
                    ) { "Check failed." }
                }
                // The guard is checked again inside the block, right before staging.
                if (!guarded(ownerGuard)) error("Check failed.")
                // Captures the quote and the fresh entries so applyUnconfirm can refuse if the
                // current quote has changed since the dialog opened.
                unconfirming.value = PrivateTripUnconfirmR359(kind, quote, freshEntries)
                // The outer check needs exactly true from withCurrent. A null or false result
                // counts as failure.
                true
            } == true
        )
    }.onFailure {
        // Every failure, including a guard refusal inside the block, shows the same "record
        // changed" text and leaves the form unchanged.
        failure(
            errors,
            message,
            localized(
                english,
                "O registro mudou. Reabra a viagem antes de desconfirmar.",
                "The record changed. Reopen the trip before unconfirming."
            )
        )
    }
}

/**
 * Second step, run from the dialog's confirm button. It checks again for a guard refusal or a
 * conflict, then unconfirms the schedule through the store or the payment through the ledger. It
 * always closes the dialog.
 */
private fun applyUnconfirm(
    mapping: PrivateTripFlowMappingR354,
    store: PrivateTripQuoteStore, ledger: PrivateTripLedger,
    ownerGuard: () -> Boolean,
    unconfirming: MutableState<PrivateTripUnconfirmR359?>,
    conflict: MutableState<Boolean>, current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
    english: Boolean, errors: MutableState<Map<String, String>>,
    message: MutableState<String?>, busy: MutableState<Boolean>,
    scheduleConsumed: MutableState<Boolean>,
    receiptsView: MutableState<Boolean>,
    entries: MutableState<List<PrivateTripEntry>>,
    submitted: MutableState<Boolean>,
    pending: MutableState<PrivateTripPaymentRequestR354?>,
    receiptIntent: MutableState<String>, advanceIntent: MutableState<String>,
    action: PrivateTripUnconfirmR359
) {
    // A refused guard closes the dialog without a message.
    if (!guarded(ownerGuard)) {
        unconfirming.value = null
        return
    }
    // A known conflict closes the dialog and reports the conflict.
    if (knownConflict(conflict, current, lastSavedRevision)) {
        unconfirming.value = null
        return conflictFailure(conflict, english, errors, message)
    }
    // If the current quote no longer equals the one captured when the dialog opened, the record
    // changed in between and is treated as a conflict.
    if (current.value != action.quote) {
        unconfirming.value = null
        return conflictFailure(conflict, english, errors, message)
    }
    // busy makes handleTripFlowEvent ignore every event until the finally block resets it.
    busy.value = true
    try {
        if (action.kind == PrivateTripUnconfirmKindR359.SCHEDULE) {
            // The mapping builds the unconfirmed copy. store.save receives the old and the new
            // quote, and a false result throws into the catch block.
            val new = mapping.unconfirmSchedule(action.quote)
            check(store.save(action.quote, new)) { "Check failed." }
            // The saved quote and its revision become the new baseline, so later writes do not see
            // a conflict.
            current.value = new
            lastSavedRevision.intValue = new.revision
            // Allows the Schedule event again and leaves the receipts view.
            scheduleConsumed.value = false
            receiptsView.value = false
            errors.value = emptyMap()
            message.value =
                localized(
                    english,
                    "Agendamento desconfirmado. A viagem continua salva e saiu dos lembretes da Home.",
                    "Schedule unconfirmed. The saved trip remains and its Home reminder was removed."
                )
        } else {
            // Chooses the ledger phase the same way prepareUnconfirm did, so both steps agree on
            // which entries are meant.
            val phase =
                if (action.kind == PrivateTripUnconfirmKindR359.ADVANCE) {
                    PrivateTripPaymentPhaseR354.ADVANCE
                } else {
                    PrivateTripPaymentPhaseR354.SETTLEMENT
                }
            // Passes the entries captured at staging as expectedEntries, together with the
            // action's request id and the store. The ledger reports the outcome through ok and
            // code.
            val result = ledger.unconfirmPayment(
                store, action.quote, phase, action.requestId, expectedEntries = action.entries
            )
            // refund_attached gets its own message, stale_quote and stale_receipt share the
            // "record changed" message, and any other code gets the generic retry message.
            if (!result.ok) {
                failure(
                    errors,
                    message,
                    when (result.code) {
                        "refund_attached" -> localized(
                            english,
                            "Este recebimento j\u00e1 possui estorno. Confira a devolu\u00e7\u00e3o na Carteira antes de corrigir a confirma\u00e7\u00e3o.",
                            "This receipt has a refund. Review the return in Wallet before correcting its confirmation."
                        )
                        "stale_quote", "stale_receipt" -> localized(
                            english,
                            "O registro mudou. Reabra a viagem antes de desconfirmar.",
                            "The record changed. Reopen the trip before unconfirming."
                        )
                        else -> localized(
                            english,
                            "A desconfirma\u00e7\u00e3o n\u00e3o foi gravada. Reabra os recebimentos antes de repetir.",
                            "Unconfirming was not saved. Reopen receipts before retrying."
                        )
                    }
                )
            } else {
                // On success the entries are read again, so the phase flags and the summary show
                // the removed confirmation.
                entries.value = ledger.entries()
                submitted.value = false
                pending.value = null
                // New intent keys make the next confirmation a new request, and the pending
                // request is dropped.
                receiptIntent.value = UUID.randomUUID().toString()
                advanceIntent.value = UUID.randomUUID().toString()
                errors.value = emptyMap()
                message.value =
                    localized(
                        english,
                        "Confirma\u00e7\u00e3o retirada. Os campos foram preservados; nenhum dinheiro foi devolvido.",
                        "Confirmation removed. Inputs were preserved; no money was returned."
                    )
            }
        }
    } catch (e: Exception) {
        // Any exception, including a failed schedule save, reports the error and keeps the fields.
        failure(
            errors,
            message,
            localized(
                english,
                "N\u00e3o foi poss\u00edvel desconfirmar. Reabra o registro para conferir; os campos foram mantidos.",
                "Unable to unconfirm. Reopen the record to review it; inputs were kept."
            )
        )
    } finally {
        // Runs on every path, early returns included, so the busy flag and the dialog never stay
        // set.
        busy.value = false
        unconfirming.value = null
    }
}

/**
 * Opens the receipts view. It validates and saves the trip at stage 1 or later, then reads the
 * ledger and fills the final amount with the open balance, so the user starts from what is still
 * owed.
 */
private fun showReceipts(
    ledger: PrivateTripLedger,
    requested: Double?,
    mapping: PrivateTripFlowMappingR354,
    ownerGuard: () -> Boolean,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    zone: ZoneId, fields: MutableState<Map<String, String>>,
    current: MutableState<PrivateTripQuote?>, stage: MutableIntState,
    conflict: MutableState<Boolean>,
    lastSavedRevision: MutableIntState,
    english: Boolean,
    id: String, criteria: DriverCriteria, basis: PrivateTripCostBasis?,
    store: PrivateTripQuoteStore,
    showHome: MutableState<Boolean>,
    lastSavedFields: MutableState<Map<String, String>>,
    lastSavedShowHome: MutableState<Boolean>,
    entries: MutableState<List<PrivateTripEntry>>,
    receiptsView: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    receiptIntent: MutableState<String>,
    pending: MutableState<PrivateTripPaymentRequestR354?>
) {
    // On a refused guard, nothing is validated or saved.
    if (!guarded(ownerGuard)) {
        return failure(
            errors, message, "A conta mudou. Reabra a viagem."
        )
    }
    // Invalid approval data is shown with its errors, and the stage moves to 1 so the failing
    // fields are visible. Nothing is saved.
    if (valid(mapping, zone, fields, current, 1).isNotEmpty()) {
        errors.value = valid(mapping, zone, fields, current, 1)
        stage.intValue = 1
    } else persist(
        ownerGuard,
        errors,
        message,
        conflict,
        current,
        lastSavedRevision,
        english,
        mapping,
        zone,
        fields,
        id,
        criteria,
        basis,
        store,
        showHome,
        lastSavedFields,
        lastSavedShowHome,
        stage.intValue.coerceAtLeast(1)
    )?.let {
        // Reached only when persist returned a saved quote. Entries are read again so the summary
        // uses the ledger's latest state.
        entries.value = ledger.entries()
        // persist has just set current, so it is non-null here.
        val quote = current.value!!
        // The summary uses the requested advance taken from the fields of this composition.
        val summary = ledger.paymentSummary(quote, requested)
        // An unavailable summary reports an error and leaves the fields and the view as they were.
        if (!summary.available) failure(
            errors,
            message,
            "N\u00e3o foi poss\u00edvel conferir os recebimentos. Os dados foram preservados."
        )
        else {
            // Example: a balance of 350.0 writes mapping.canonical(350.0) into finalAmount,
            // replacing whatever was typed before.
            fields.value =
                fields.value + (
                    "finalAmount" to mapping.canonical(
                        summary.balance!!
                    )
                )
            // The baseline is updated together with the prefill, so the filled amount does not
            // count as a pending edit.
            lastSavedFields.value = fields.value.toMap()
            // Opens the receipts view with settlement allowed again, a fresh receipt intent and no
            // pending request.
            receiptsView.value = true
            submitted.value = false
            receiptIntent.value = UUID.randomUUID().toString()
            pending.value = null
            message.value = null
        }
    }
}

// A failed state read counts as having pending edits.
private fun hasNoPendingEdits(
    fields: MutableState<Map<String, String>>,
    lastSavedFields: MutableState<Map<String, String>>,
    showHome: MutableState<Boolean>,
    lastSavedShowHome: MutableState<Boolean>
): Boolean = runCatching {
    // Compares the maps by content. Example: fields {customer=A} against a baseline {customer=A}
    // with the same show-home gives true, and one changed character gives false.
    fields.value == lastSavedFields.value && showHome.value == lastSavedShowHome.value
}.getOrDefault(false)

/**
 * Printing is allowed only when everything shown is saved, a quote exists and no conflict is
 * known. What prints is then what is stored.
 */
private fun hasPrintableSnapshot(
    fields: MutableState<Map<String, String>>,
    lastSavedFields: MutableState<Map<String, String>>,
    showHome: MutableState<Boolean>,
    lastSavedShowHome: MutableState<Boolean>,
    current: MutableState<PrivateTripQuote?>,
    conflict: MutableState<Boolean>,
    lastSavedRevision: MutableIntState
): Boolean =
    hasNoPendingEdits(fields, lastSavedFields, showHome, lastSavedShowHome) &&
            current.value != null &&
            !knownConflict(conflict, current, lastSavedRevision)

/**
 * The one dispatcher for form events. Every event is ignored while busy, so nothing runs during a
 * confirmation or an unconfirm.
 */
private fun handleTripFlowEvent(
    mapping: PrivateTripFlowMappingR354,
    isFinal: Boolean,
    d: DraftR354,
    onScheduled: ((String, Boolean) -> Unit)?,
    box: BoxScope,
    busy: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    fields: MutableState<Map<String, String>>,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    stage: MutableIntState,
    zone: ZoneId,
    current: MutableState<PrivateTripQuote?>,
    ownerGuard: () -> Boolean,
    conflict: MutableState<Boolean>,
    lastSavedRevision: MutableIntState,
    english: Boolean,
    id: String,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    store: PrivateTripQuoteStore,
    showHome: MutableState<Boolean>,
    lastSavedFields: MutableState<Map<String, String>>,
    lastSavedShowHome: MutableState<Boolean>,
    receiptsView: MutableState<Boolean>,
    summary: PrivateTripPaymentSummaryR354,
    related: List<PrivateTripEntry>,
    ledger: PrivateTripLedger,
    requested: Double?,
    pending: MutableState<PrivateTripPaymentRequestR354?>,
    advanceIntent: MutableState<String>,
    receiptIntent: MutableState<String>,
    entries: MutableState<List<PrivateTripEntry>>,
    owner: String,
    unconfirming: MutableState<PrivateTripUnconfirmR359?>,
    scheduleConsumed: MutableState<Boolean>,
    onHome: () -> Unit,
    event: TripFlowEventR354,
) {
    if (getBusy(busy)) return
    when (event) {
        is TripFlowEventR354.Change -> {
            // Fields outside the mapping's editable set are ignored.
            if (event.field !in mapping.editable) return
            // A finalized trip locks the approved amount and both payment amounts.
            if (isFinal && event.field in setOf("agreed", "advanceAmount", "finalAmount")) return
            // A confirmed advance locks its amount, and a submitted settlement locks the final
            // amount.
            if (d.advanceConfirmed && event.field == "advanceAmount") return
            if (getSubmitted(submitted) && event.field == "finalAmount") return
            // Caps the typed text: service at 300 characters, customer at 120 and every other
            // field at 24. Longer input is cut, not rejected.
            setFields(fields, getFields(fields) + (event.field to event.value.take(
                when (event.field) {
                "service" -> 300
                "customer" -> 120
                else -> 24
            })))
            // Any accepted change clears earlier errors and messages.
            setErrors(errors, emptyMap())
            setMessage(message, null)
            // Keep the total distance in step with its three parts once all of them are numbers.
            if (event.field in setOf("passengerKm", "pickupKm", "returnKm")) {
                // Example: passengerKm "10", pickupKm "2.5" and returnKm "3" give 15.5, written
                // canonically as totalKm. If one part is empty or not a number, totalKm stays as
                // it was, and a total of 0 is never written.
                val parts = listOf("passengerKm", "pickupKm", "returnKm")
                    .map { mapping.number(getFields(fields)[it]) }
                if (parts.all { it != null }) {
                    val total = parts.sumOf { it!! }
                    if (total > 0.0) setFields(fields, getFields(fields) + ("totalKm" to mapping.canonical(total)))
                }
            }
            // Validates the current stage but shows only errors for the changed field, plus
            // totalKm when a distance part changed, so other fields' errors do not appear while
            // typing.
            val map = valid(mapping, zone, fields, current, getStage(stage))
            setErrors(errors, map.filterKeys { it == event.field || (it == "totalKm" && event.field in setOf("passengerKm", "pickupKm", "returnKm")) })
        }
        is TripFlowEventR354.Stage -> if (event.index in 0..3) {
            // Validates the stage just before the target. Example: moving to stage 2 checks stage
            // 1, and moving to stage 0 checks stage 0.
            val validation = valid(mapping, zone, fields, current, (event.index - 1).coerceAtLeast(0))
            // Moving forward past invalid data only shows the errors. Moving back or staying goes
            // to persist, which runs its own required-stage validation.
            if (event.index > getStage(stage) && validation.isNotEmpty()) {
                setErrors(errors, validation)
            } else if (persist(ownerGuard, errors, message, conflict, current, lastSavedRevision, english, mapping, zone, fields, id, criteria, basis, store, showHome, lastSavedFields, lastSavedShowHome, event.index) != null) {
                // Only after a successful save does the stage change, the receipts view close and
                // the message clear.
                setStage(stage, event.index); setReceiptsView(receiptsView, false); setMessage(message, null)
            }
        }
        // Both confirmations go through confirm with the same state. Only the payment phase
        // differs.
        TripFlowEventR354.ConfirmAdvance -> confirm(mapping, summary, related, id, ledger, store, requested, submitted, zone, fields, current, errors, message, busy, stage, ownerGuard, conflict, lastSavedRevision, english, criteria, basis, showHome, lastSavedFields, lastSavedShowHome, pending, advanceIntent, receiptIntent, entries, PrivateTripPaymentPhaseR354.ADVANCE)
        TripFlowEventR354.ConfirmSettlement -> confirm(mapping, summary, related, id, ledger, store, requested, submitted, zone, fields, current, errors, message, busy, stage, ownerGuard, conflict, lastSavedRevision, english, criteria, basis, showHome, lastSavedFields, lastSavedShowHome, pending, advanceIntent, receiptIntent, entries, PrivateTripPaymentPhaseR354.SETTLEMENT)
        // Each unconfirm event only stages the dialog. The write happens later in applyUnconfirm.
        TripFlowEventR354.UnconfirmAdvance -> prepareUnconfirm(ownerGuard, conflict, current, lastSavedRevision, english, errors, message, store, owner, ledger, entries, id, unconfirming, PrivateTripUnconfirmKindR359.ADVANCE)
        TripFlowEventR354.UnconfirmSettlement -> prepareUnconfirm(ownerGuard, conflict, current, lastSavedRevision, english, errors, message, store, owner, ledger, entries, id, unconfirming, PrivateTripUnconfirmKindR359.SETTLEMENT)
        TripFlowEventR354.UnconfirmSchedule -> prepareUnconfirm(ownerGuard, conflict, current, lastSavedRevision, english, errors, message, store, owner, ledger, entries, id, unconfirming, PrivateTripUnconfirmKindR359.SCHEDULE)
        // Opens the receipts through showReceipts, which saves the trip first.
        TripFlowEventR354.ShowReceipts -> showReceipts(ledger, requested, mapping, ownerGuard, errors, message, zone, fields, current, stage, conflict, lastSavedRevision, english, id, criteria, basis, store, showHome, lastSavedFields, lastSavedShowHome, entries, receiptsView, submitted, receiptIntent, pending)
        // Going back clears submitted, which enables the settlement confirmation again.
        TripFlowEventR354.BackToTrip -> { setReceiptsView(receiptsView, false); setSubmitted(submitted, false); setMessage(message, null) }
        is TripFlowEventR354.ShowHome -> setShowHome(showHome, event.value)
        TripFlowEventR354.Schedule -> {
            // A schedule already confirmed in this form is not confirmed again.
            if (getScheduleConsumed(scheduleConsumed)) return
            // Scheduling needs the full stage 3 validation. Errors are shown and nothing is saved.
            val validation = valid(mapping, zone, fields, current, 3)
            if (validation.isNotEmpty()) setErrors(errors, validation) else {
                // Saves at stage 3 with the schedule flag set.
                val saved = persist(ownerGuard, errors, message, conflict, current, lastSavedRevision, english, mapping, zone, fields, id, criteria, basis, store, showHome, lastSavedFields, lastSavedShowHome, 3, true)
                // After the save the guard is checked again, then the schedule is marked consumed.
                // onScheduled gets the id and the show-home choice. Without onScheduled, the app
                // goes Home only when show-home is on.
                if (saved != null && guarded(ownerGuard)) { setScheduleConsumed(scheduleConsumed, true); setMessage(message, "Agendamento confirmado nesta conta."); if (onScheduled != null) onScheduled(saved.id, getShowHome(showHome)) else if (getShowHome(showHome)) onHome() }
                }
            }
        }
}


/**
 * Starts a new trip only with a passing guard, no unsaved edits and no running operation.
 * Otherwise the click does nothing.
 */
private fun startNewIfClear(
    onStartNew: (String) -> Unit,
    id: String,
    ownerGuard: () -> Boolean,
    fields: MutableState<Map<String, String>>,
    lastSavedFields: MutableState<Map<String, String>>,
    showHome: MutableState<Boolean>,
    lastSavedShowHome: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    if (guarded(ownerGuard) && hasNoPendingEdits(fields, lastSavedFields, showHome, lastSavedShowHome) && !getBusy(busy)) {
        onStartNew(id)
    }
}

/**
 * Same conditions as startNewIfClear, plus a callback to call.
 */
private fun openCollectionIfClear(
    onOpenCollection: ((String) -> Unit)?,
    id: String,
    ownerGuard: () -> Boolean,
    fields: MutableState<Map<String, String>>,
    lastSavedFields: MutableState<Map<String, String>>,
    showHome: MutableState<Boolean>,
    lastSavedShowHome: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    if (
        guarded(ownerGuard) &&
        hasNoPendingEdits(fields, lastSavedFields, showHome, lastSavedShowHome) &&
        !getBusy(busy) &&
        onOpenCollection != null
    ) {
        onOpenCollection(id)
    }
}

/**
 * Called by the Reload button. It raises the reload when the record differs from the stored one,
 * otherwise it returns to the first stage.
 */
private fun reloadIfChanged(
    box: BoxScope,
    ownerGuard: () -> Boolean,
    busy: MutableState<Boolean>,
    conflict: MutableState<Boolean>,
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
    store: PrivateTripQuoteStore,
    id: String,
    reloading: MutableState<Boolean>,
    stage: MutableIntState,
    receiptsView: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // A refused guard or a running operation ignores the click.
    if (!guarded(ownerGuard) || getBusy(busy)) return
    // A stored record that differs from the current quote counts as changed. A failing store read
    // counts as unchanged.
    val changed = knownConflict(conflict, current, lastSavedRevision) || runCatching {
        store.all().singleOrNull { it.id == id } != getCurrentQuote(current)
    }.getOrDefault(false)
    // The conflict flag stays set, and reloading makes the form run reloadLatest in its effect.
    if (changed) {
        setConflict(conflict, true)
        setReloading(reloading, true)
    } else if (getCurrentQuote(current) != null) {
        setStage(stage, 0)
        setReceiptsView(receiptsView, false)
        setMessage(message, null)
    }
}

/**
 * Stages a deletion. It sets the dialog target and writes nothing to the store.
 */
private fun deleteIfAllowed(
    ledger: PrivateTripLedger,
    id: String,
    ownerGuard: () -> Boolean,
    busy: MutableState<Boolean>,
    conflict: MutableState<Boolean>,
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
    english: Boolean,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    deleting: MutableState<PrivateTripQuote?>,
) {
    if (!guarded(ownerGuard) || getBusy(busy)) return
    // A known conflict is reported. Otherwise the ledger decides whether the record may go, and
    // the dialog target is the current quote.
    if (knownConflict(conflict, current, lastSavedRevision)) conflictFailure(conflict, english, errors, message)
    else if (ledger.canDelete(id)) setDeleting(deleting, getCurrentQuote(current))
}

/*
 * Part of the private trip workspace screen. This section draws the records
 * list: it groups entries by trip, filters them by the chosen period, sorts
 * and selects rows, and shows the action capsules and confirmation dialog.
 *
 * Declared elsewhere in the class:
 *   privateTripRecordsMoney(en: Boolean, total: Double): String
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
    // The selection uses plain remember and is lost on recreation, while the date filters below
    // are saveable.
    val selectedQuoteIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Either "quote" or "receipt". This switches the rows, their amounts, the sort key and the
    // total.
    val dateMode = rememberSaveable { mutableStateOf("quote") }
    // The picker values only edit the range. The query values below are the ones applied, copied
    // over by Aplicar.
    val pickerFromAt = rememberSaveable { mutableStateOf<Long?>(null) }
    val pickerUntilAt = rememberSaveable { mutableStateOf<Long?>(null) }
    val queryFromAt = rememberSaveable { mutableStateOf<Long?>(null) }
    val queryUntilAt = rememberSaveable { mutableStateOf<Long?>(null) }
    // A non-null list opens the delete dialog for those records.
    val pendingDelete = remember { mutableStateOf<List<PrivateTripQuote>?>(null) }
    // Shows how many records the last delete removed.
    val result = remember { mutableStateOf("") }
    // Groups every entry by trip, with an entry that has no trip id standing for itself.
    val splitByTrip = entries.groupBy { it.tripId ?: it.id }
    // Collects the receipts in the applied period, with the wallet adjustments passed along, and
    // their total.
    val receipts = PrivateTripReceiptCollectionR355.inPeriod(entries, queryFromAt.value, queryUntilAt.value, adjustments)
    // Receipt mode groups only the receipts in the period. Quote mode uses all entries of each
    // trip, whatever their date.
    val receiptByTrip = if (dateMode.value == "receipt") receipts.byTrip else splitByTrip
    val en = LocalAppLanguage.current == "en"
    // In receipt mode each trip with receipts becomes a row. A trip without a stored quote gets a
    // placeholder marked deleted, which disables edit, delete and accounting. Its creation time is
    // the earliest confirmation and its amount is the receipts' sum, so rows of 100 and 50 show
    // 150.
    val relevant = if (dateMode.value == "receipt") {
        receiptByTrip.map { (id, rows) ->
            allQuotes.firstOrNull { it.id == id } ?: PrivateTripQuote(
                id = id, revision = 0, mode = "legacy",
                createdAt = rows.minOf { it.confirmedAt }, fields = emptyMap(),
                title = "Viagem particular · registro anterior", customer = "",
                plannedKm = 0.0, plannedMinutes = 0.0, plannedAmount = rows.sumOf { it.amount }, scheduledAt = null, confirmed = false, deleted = true
            )
        }
    } else {
        // Quote mode keeps undeleted quotes whose creation time falls inside the inclusive bounds.
        // A null bound is open, so from 1000 with no end keeps every quote created at 1000 or
        // later.
        allQuotes.filterNot { it.deleted }.filter { quote ->
            val f = queryFromAt.value
            val u = queryUntilAt.value
            (f == null || quote.createdAt >= f) && (u == null || quote.createdAt <= u)
        }
    }.sortedByDescending {
        // Newest first: by a trip's latest confirmation in receipt mode, otherwise by creation
        // time.
        if (dateMode.value == "receipt") receiptByTrip[it.id]?.maxOf { row -> row.confirmedAt } else it.createdAt
    }
    // The visible ids feed select-all and the pruning effect below.
    val activeIds = relevant.map { it.id }.toSet()
    // Only visible rows count as selected, so hidden selections never reach the actions.
    val selected = relevant.filter { selectedQuoteIds.value.contains(it.id) }
    // Trips with finalized payments open on their receipts and cannot be accounted again.
    val financeSealedIds = PrivateTripPaymentRulesR354.finalizedTripIds(entries)
    // Prunes the selection to the visible ids whenever the list of visible ids changes.
    LaunchedEffect(relevant.map { it.id }) { selectedQuoteIds.value = selectedQuoteIds.value.intersect(activeIds) }
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Sua Viagem", style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Minha agenda", style = MaterialTheme.typography.titleMedium)
            DriveMaxButton(onClick = onNew) { Text("Novo") }
        }
        // Switching the date mode also clears the selection.
        SettingsChoice(
            "Controlar período por",
            listOf("quote" to "Data do orçamento", "receipt" to "Data do recebimento"),
            dateMode.value
        ) { dateMode.value = it; selectedQuoteIds.value = emptySet() }
        // These pickers set only the draft range. The list changes when Aplicar copies it into the
        // query values.
        AgendaDateTimeField("De", pickerFromAt.value, { pickerFromAt.value = it })
        AgendaDateTimeField("Até", pickerUntilAt.value, { pickerUntilAt.value = it })
        // Limpar clears both ranges and the selection together.
        Row {
            TextButton(
                onClick = {
                    pickerFromAt.value = null
                    pickerUntilAt.value = null
                    queryFromAt.value = null
                    queryUntilAt.value = null
                    selectedQuoteIds.value = emptySet()
                }
            ) { Text("Limpar") }
            // Aplicar copies the range and clears the selection. It is disabled only when both
            // ends are set and the start is later, for example from 2000 until 1000.
            DriveMaxButton(
                onClick = {
                    queryFromAt.value = pickerFromAt.value
                    queryUntilAt.value = pickerUntilAt.value
                    selectedQuoteIds.value = emptySet()
                },
                enabled = pickerFromAt.value == null || pickerUntilAt.value == null ||
                    pickerFromAt.value!! <= pickerUntilAt.value!!
            ) { Text("Aplicar") }
        }
        // The label tells apart received money in receipt mode from planned amounts in quote mode.
        Text(
            if (dateMode.value == "receipt") "Recebido confirmado no período" else "Valor orçado · não é receita recebida",
            style = MaterialTheme.typography.labelMedium
        )
        // The total is the period's receipts in receipt mode, otherwise the sum of the visible
        // planned amounts.
        DisplayAmountLine(privateTripRecordsMoney(en, if (dateMode.value == "receipt") receipts.total else relevant.sumOf { it.plannedAmount }))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Checked only when there are rows and all of them are selected. Checking selects
            // exactly the visible ids, and unchecking clears everything.
            Checkbox(
                checked = relevant.isNotEmpty() && relevant.all { selectedQuoteIds.value.contains(it.id) },
                onCheckedChange = { selectedQuoteIds.value = if (it) activeIds else emptySet() }
            )
            Text("Selecionar todos · ${relevant.size} registros")
        }
        for (quote in relevant) {
            RefinedCard {
                // The row amount is that trip's receipts in the period in receipt mode, otherwise
                // its planned amount.
                val amount = if (dateMode.value == "receipt") receiptByTrip[quote.id].orEmpty().sumOf { it.amount } else quote.plannedAmount
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggles one trip id in the selection set.
                    Checkbox(
                        checked = selectedQuoteIds.value.contains(quote.id),
                        onCheckedChange = { checked ->
                            selectedQuoteIds.value = if (checked) selectedQuoteIds.value + quote.id else selectedQuoteIds.value - quote.id
                        }
                    )
                    // Opening the title goes straight to the receipts for finalized trips.
                    TextButton(onClick = { onOpen(quote, financeSealedIds.contains(quote.id)) }) { Text(quote.title) }
                }
                DisplayAmountLine(privateTripRecordsMoney(en, amount))
            }
        }
        // Shown when the filters leave no row.
        if (relevant.isEmpty()) Text("Nenhum registro neste período.")
        // Each capsule is enabled from the current selection and acts on the selected rows.
        AgendaCapsules(
            listOf(
                AgendaCapsule("Incluir", Icons.Default.Add, onClick = onNew),
                AgendaCapsule("Alterar", Icons.Default.Edit, selected.size == 1 && !selected.single().deleted) {
                    // Alterar needs exactly one selected row that is not deleted.
                    onOpen(selected.single(), false)
                },
                AgendaCapsule("Excluir", Icons.Default.Delete, selected.isNotEmpty() && selected.all { !it.deleted && canDelete(it) }, destructive = true) {
                    // The conditions are checked again at click time, because canDelete can change
                    // after the capsule was drawn.
                    if (selected.all { !it.deleted && canDelete(it) }) pendingDelete.value = selected
                },
                AgendaCapsule("Imprimir", Icons.Default.Print, selected.isNotEmpty()) {
                    // Latest entry of each chosen trip
                    val latest = selected.mapNotNull { quote ->
                        receiptByTrip[quote.id]?.maxByOrNull { it.confirmedAt }?.let { quote.id to it }
                    }.toMap()
                    // Prints the selected quotes with the latest entry of each trip and the group
                    // map. In quote mode the groups hold all of a trip's entries.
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
        // Shown only after a delete has reported its result.
        if (result.value.isNotBlank()) Text(result.value, style = MaterialTheme.typography.bodySmall)
    }
    // Removes each target that is still undeleted, deletable and accepted by onDelete, and counts
    // the successes. Example: three targets with one refused by canDelete report 2 and never call
    // onDelete for the refused one. The selection is cleared in every case.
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

// State accessors for the private trip records screen, a money text formatter, and helpers
// for opening and printing the chosen trip quotes.
internal fun getSelected(selectedDelegate: MutableState<Set<String>>): Set<String> = selectedDelegate.value

/**
 * The records accessors only read or write the holder they are given.
 */
internal fun setSelected(selectedDelegate: MutableState<Set<String>>, set: Set<String>) { selectedDelegate.value = set }

/**
 * Reads the date mode string, either "quote" or "receipt".
 */
internal fun getKind(kindDelegate: MutableState<String>): String = kindDelegate.value
private fun setKind(kindDelegate: MutableState<String>, s: String) { kindDelegate.value = s }

/**
 * The range accessors follow the picker and applied pairs of the records list.
 */
private fun getFrom(fromDelegate: MutableState<Long?>): Long? = fromDelegate.value
private fun setFrom(fromDelegate: MutableState<Long?>, l: Long?) { fromDelegate.value = l }

private fun getUntil(untilDelegate: MutableState<Long?>): Long? = untilDelegate.value
private fun setUntil(untilDelegate: MutableState<Long?>, l: Long?) { untilDelegate.value = l }

private fun getAppliedFrom(appliedFromDelegate: MutableState<Long?>): Long? = appliedFromDelegate.value
private fun setAppliedFrom(appliedFromDelegate: MutableState<Long?>, l: Long?) { appliedFromDelegate.value = l }

private fun getAppliedUntil(appliedUntilDelegate: MutableState<Long?>): Long? = appliedUntilDelegate.value
private fun setAppliedUntil(appliedUntilDelegate: MutableState<Long?>, l: Long?) { appliedUntilDelegate.value = l }

/**
 * Another getDeleting takes a MutableState of one quote. Both erase to the same JVM signature, so
 * a distinct JVM name keeps them apart.
 */
@JvmName("getDeletingList")
private fun getDeleting(deletingDelegate: MutableState<List<PrivateTripQuote>>): List<PrivateTripQuote> = deletingDelegate.value
/**
 * Same reason as the getter: a distinct JVM name avoids a signature clash after erasure.
 */
@JvmName("setDeletingList")
internal fun setDeleting(deletingDelegate: MutableState<List<PrivateTripQuote>>, list: List<PrivateTripQuote>) { deletingDelegate.value = list }

/**
 * getMessage and setMessage already exist for a nullable message holder, so these need their own
 * JVM names.
 */
@JvmName("getRecordsMessage")
private fun getMessage(messageDelegate: MutableState<String>): String = messageDelegate.value
@JvmName("setRecordsMessage")
internal fun setMessage(messageDelegate: MutableState<String>, s: String) { messageDelegate.value = s }

/**
 * A null value shows a dash. Otherwise the amount is formatted as money for the chosen language.
 */
internal fun privateTripRecordsMoney(en: Boolean, value: Double?): String =
    value?.let { NumericInputFormatsR335.money(it, en) } ?: "—"

/**
 * single() throws unless exactly one quote is chosen, so callers must check the count first.
 */
private fun openSingleChosen(onOpen: (PrivateTripQuote, Boolean) -> Unit, chosen: List<PrivateTripQuote>) {
    onOpen(chosen.single(), false)
}

/**
 * Sends no receipt map, and sends the relevant entries only in receipt mode. A failing print
 * becomes a message instead of an exception.
 */
private fun printChosen(
    thisColumn: ColumnScope,
    onPrint: (List<PrivateTripQuote>, Map<String, Any>, Map<String, Any>) -> Unit,
    chosen: List<PrivateTripQuote>,
    relevant: Map<String, Any>,
    kind: MutableState<String>,
    message: MutableState<String>
) {
    runCatching { onPrint(chosen, emptyMap(), if (getKind(kind) == "receipt") relevant else emptyMap()) }
        .onFailure { setMessage(message, "Não foi possível abrir a impressão.") }
}

/**
 * Same as openSingleChosen, but opens the record on its receipts.
 */
private fun openSingleChosenAlt(
    onOpen: (PrivateTripQuote, Boolean) -> Unit,
    chosen: List<PrivateTripQuote>
) {
    onOpen(chosen.single(), true)
}

/**
 * Builds the reload triple. A null zone throws, which reloadLatest's runCatching turns into the
 * reload failure message.
 */
private fun reloadLatestSnapshot(
    mapping: PrivateTripFlowMappingR354,
    latest: PrivateTripQuote,
    zone: ZoneId?,
    ledger: PrivateTripLedger,
    ownerGuard: () -> Boolean
): Triple<PrivateTripQuote, Map<String, String>, List<PrivateTripEntry>> {

    // Form values and payment entries are read first; the account guard is checked
    // right before the snapshot is returned.
    val values = mapping.fields(latest, zone!!)
    val payments = ledger.entries()
    // The guard is checked after the reads, so an owner change during them discards the snapshot.
    check(guarded(ownerGuard))
    return Triple(latest, values, payments)
}

/**
 * Saves the form as a quote at the target stage. It returns the saved quote, or null after putting
 * an error on screen. The guard and conflict checks always come first, and validation comes before
 * any write.
 */
private fun persist(
    ownerGuard: () -> Boolean,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    conflict: MutableState<Boolean>,
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
    english: Boolean,
    mapping: PrivateTripFlowMappingR354,
    zone: ZoneId,
    fields: MutableState<Map<String, String>>,
    id: String,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    store: PrivateTripQuoteStore,
    showHome: MutableState<Boolean>,
    lastSavedFields: MutableState<Map<String, String>>,
    lastSavedShowHome: MutableState<Boolean>,
    targetStage: Int,
    schedule: Boolean = false
): PrivateTripQuote? {
    // A refused guard reports the account change and stops before validation.
    if (!guarded(ownerGuard)) { failure(errors, message, "A conta mudou. Reabra a viagem."); return null }
    // A known conflict is reported and nothing is written.
    if (knownConflict(conflict, current, lastSavedRevision)) { conflictFailure(conflict, english, errors, message); return null }
    // Example: scheduling validates stage 3, targets 2 and 3 validate stage 1, and targets 0 and 1
    // validate stage 0.
    val requiredStage = if (schedule) 3 else if (targetStage >= 2) 1 else 0
    val invalid = valid(mapping, zone, fields, current, requiredStage)
    // Validation errors are shown and the store is not touched.
    if (invalid.isNotEmpty()) { errors.value = invalid; return null }
    return runCatching {
        val source = current.value
        val snapshot = fields.value
        // The quote is built from the current fields, the target stage, the show-home and schedule
        // choices and the cost inputs, stamped with the current time.
        val saved = mapping.quote(
            id, source, snapshot, targetStage, showHome.value, schedule,
            criteria, basis, System.currentTimeMillis(), zone!!
        )
        // store.save receives the previous quote and the new one. A false result throws, and the
        // getOrElse branch checks whether another save won.
        check(store.save(current.value, saved))
        // After a save, the saved quote, its revision, the fields and show-home become the new
        // baseline, so the pending-edit and conflict checks start clean.
        current.value = saved
        lastSavedRevision.intValue = saved.revision
        lastSavedFields.value = fields.value.toMap()
        lastSavedShowHome.value = showHome.value
        // Clears all errors after a successful save.
        errors.value = emptyMap()
        saved
    }.getOrElse {
        // A stored record that differs from the current quote means another save won.
        val conflictDetected = runCatching {
            // With a refused guard the detection fails, and the generic failure is shown instead
            // of a conflict.
            check(guarded(ownerGuard))
            // A stored record that differs from the current one raises a conflict. A failing read
            // counts as no conflict.
            store.all().singleOrNull { entry -> entry.id == id } != current.value
        }.getOrDefault(false)
        // Either way the fields stay untouched and null is returned.
        if (conflictDetected) { conflictFailure(conflict, english, errors, message) }
        else failure(errors, message, "O registro mudou ou não foi salvo. Reabra a viagem antes de tentar novamente.")
        null
    }
}

/**
 * Confirms an advance or a settlement. It validates the amount against the balance, saves the
 * trip, then records the payment through the ledger and updates the form from its result. busy is
 * held from the save to the end.
 */
private fun confirm(
    mapping: PrivateTripFlowMappingR354,
    summary: PrivateTripPaymentSummaryR354?,
    related: List<PrivateTripEntry>,
    id: String,
    ledger: PrivateTripLedger,
    store: PrivateTripQuoteStore,
    requested: Double?,
    submitted: MutableState<Boolean>,
    zone: ZoneId,
    fields: MutableState<Map<String, String>>,
    current: MutableState<PrivateTripQuote?>,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    stage: MutableIntState,
    ownerGuard: () -> Boolean,
    conflict: MutableState<Boolean>,
    lastSavedRevision: MutableIntState,
    english: Boolean,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    showHome: MutableState<Boolean>,
    lastSavedFields: MutableState<Map<String, String>>,
    lastSavedShowHome: MutableState<Boolean>,
    pending: MutableState<PrivateTripPaymentRequestR354?>,
    advanceIntent: MutableState<String>,
    receiptIntent: MutableState<String>,
    entries: MutableState<List<PrivateTripEntry>>,
    phase: PrivateTripPaymentPhaseR354
) {
    // A settlement already confirmed in this form is ignored until Back to trip or a reload clears
    // submitted.
    if (submitted.value && phase == PrivateTripPaymentPhaseR354.SETTLEMENT) return
    // Payments need the approval stage to be valid.
    val invalid = valid(mapping, zone, fields, current, 1)
    if (invalid.isNotEmpty()) { errors.value = invalid; return }
    // The advance reads advanceAmount and the settlement reads finalAmount.
    val key = if (phase == PrivateTripPaymentPhaseR354.ADVANCE) "advanceAmount" else "finalAmount"
    val amount = mapping.number(fields.value[key])
    // The balance counts only when the summary is available. Otherwise the check below rejects
    // every amount.
    val balance = summary?.takeIf { it.available }?.balance
    // Example with a balance of 300: 350 is rejected, -1 is rejected, 200 passes. An amount of 0
    // passes only for a settlement with a balance of exactly 0, which closes a fully advanced
    // trip.
    if (amount == null || balance == null || amount > balance || amount < 0.0 || (amount == 0.0 && (phase != PrivateTripPaymentPhaseR354.SETTLEMENT || balance != 0.0))) {
        failure(errors, message, "Confira o valor efetivamente recebido e o saldo da viagem."); return
    }
    // A trip takes at most one advance. A second one is refused before anything is saved.
    if (phase == PrivateTripPaymentPhaseR354.ADVANCE && related.any { it.paymentPhase == phase }) {
        failure(errors, message, "O adiantamento já está confirmado. Seu recebimento foi preservado."); return
    }
    // busy blocks other events while the save and the ledger write run. The finally block resets
    // it on every path.
    busy.value = true
    try {
        // Saves at the current stage, but at least stage 1. A null result means persist already
        // reported an error, and the return still runs finally.
        val quote = persist(ownerGuard,
            errors, message, conflict, current, lastSavedRevision, english, mapping, zone, fields, id, criteria, basis,
            store, showHome, lastSavedFields, lastSavedShowHome,
            maxOf(stage.intValue, 1)
        ) ?: return
        // Reuse a matching pending request; otherwise create one from the stored intent.
        val quoteRequest = pending.value
        // Reuses the pending request when its phase, amount and trip match, so a retry sends the
        // same request with the same intent key.
        val request = quoteRequest?.takeIf {
            it.phase == phase && it.amount == amount && it.tripId == id
        } ?: run {
            // Otherwise the per-phase intent key is used. Reload, unconfirm and opening the
            // receipts replace those keys.
            val key = if (phase == PrivateTripPaymentPhaseR354.ADVANCE) advanceIntent.value else receiptIntent.value
            // The amount goes into the request in the mapping's money form. The request is kept as
            // pending before the ledger call, so it is still there for a retry after a failure.
            PrivateTripPaymentRequestR354(
                id, key, phase, mapping.money(amount),
                System.currentTimeMillis(), true
            ).also { pending.value = it }
        }
        val saved = ledger.recordPayment(store, quote, request)
        // A refused payment reports the error and keeps the pending request for a retry.
        if (!saved.ok) {
            failure(errors, message, "Não foi possível confirmar o recebimento. Confira o registro antes de tentar novamente.")
            return
        }
        // On success the entries are read again and the request stays pending.
        entries.value = ledger.entries(); errors.value = emptyMap(); pending.value = request
        // A confirmed settlement sets submitted, which disables the settlement button.
        if (phase == PrivateTripPaymentPhaseR354.SETTLEMENT) submitted.value = true
        // Reports a settled trip first, otherwise states that a balance remains after the advance
        // or the partial settlement.
        message.value = if (ledger.paymentSummary(quote, requested).settled)
            "Viagem quitada. Adiantamento + acerto = total recebido."
        else if (phase == PrivateTripPaymentPhaseR354.ADVANCE) "Adiantamento confirmado. O saldo permanece a receber."
        else "Acerto parcial conferido. O saldo permanece a receber."
    } catch (_: Exception) {
        // Any exception from the save or the ledger reports the error, and busy is still cleared.
        failure(errors, message, "A confirmação não foi concluída. Reabra os recebimentos antes de repetir.")
    } finally { busy.value = false }
}

/**
 * The trip flow of one record: quote (stage 0), approval and advance (1), route breakdown (2) and
 * schedule (3), plus the receipts view with advance and settlement. Every event goes through
 * handleTripFlowEvent; saving, confirming and unconfirming use the owner's store and ledger.
 */
@Composable
internal fun PrivateTripFormR354(
    owner: String,
    id: String,
    quote: PrivateTripQuote?,
    entries: List<PrivateTripEntry>,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    store: PrivateTripQuoteStore,
    ledger: PrivateTripLedger,
    ownerGuard: () -> Boolean,
    startReceipts: Boolean,
    onSaved: () -> Unit,
    onRecords: () -> Unit,
    onHome: () -> Unit,
    onPresentationChanged: suspend () -> Unit,
    onPrint: (List<PrivateTripQuote>, Map<String, PrivateTripEntry>, Map<String, List<PrivateTripEntry>>) -> Unit,
    onScheduled: (String, Boolean) -> Unit = { _, leave -> onSaved(); if (leave) onHome() },
    onRemoved: (String) -> Unit = { onSaved(); onRecords() },
    onStartNew: ((String) -> Unit)? = null,
) {
    val mapping = PrivateTripFlowMappingR354
    // The zone is read once for the lifetime of the form.
    val zone = remember { ZoneId.systemDefault() }
    val english = LocalAppLanguage.current == "en"
    // Picks the Portuguese or the English text from the app language.
    val t: (String, String) -> String = { pt, en -> localized(english, pt, en) }
    val colors = tripFlowColorsR354()
    // A stored workflow that cannot be read opens with the stored record's plain fields missing,
    // and the first save reports the conflict instead of overwriting it.
    val initialFields = remember { runCatching { mapping.fields(quote, zone) }.getOrElse { mapping.fields(null, zone) } }
    // current is not saveable, so after recreation it starts again from the quote argument. The
    // saveable fields keep the user's edits.
    val current = remember { mutableStateOf(quote) }
    // Saveable, and scoped per id by the content composable's SaveableStateProvider.
    val fields = rememberSaveable { mutableStateOf(initialFields) }
    val lastSavedFields = rememberSaveable { mutableStateOf(initialFields.toMap()) }
    // -1 for no quote matches the fallback in baselineMatches, so a new draft starts without a
    // conflict.
    val lastSavedRevision = remember { mutableIntStateOf(quote?.revision ?: -1) }
    val showHome = rememberSaveable { mutableStateOf(mapping.initialShowHome(quote)) }
    val lastSavedShowHome = rememberSaveable { mutableStateOf(showHome.value) }
    // The starting stage comes from the quote, and from the mapping's default for a new draft.
    val stage = rememberSaveable { mutableIntStateOf(mapping.initialStage(quote)) }
    val receiptsView = remember { mutableStateOf(false) }
    // Starts from the entries argument and is then replaced only by ledger reads made inside this
    // form.
    val entryState = remember { mutableStateOf(entries) }
    val errors = remember { mutableStateOf(emptyMap<String, String>()) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Intent keys give each payment request a stable identity until they are replaced.
    val receiptIntent = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val advanceIntent = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val submitted = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<PrivateTripPaymentRequestR354?>(null) }
    val scheduleConsumed = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<PrivateTripQuote?>(null) }
    val conflict = remember { mutableStateOf(false) }
    val reloading = remember { mutableStateOf(false) }
    val unconfirming = remember { mutableStateOf<PrivateTripUnconfirmR359?>(null) }

    // A snapshot of the current quote, used for everything drawn in this composition.
    val q = current.value
    val requested = mapping.requested(fields.value)
    // This trip's entries, with an entry that has no trip id matched by its own id.
    val related = entryState.value.filter { (it.tripId ?: it.id) == id }
    // A placeholder summary marked unavailable, with every amount null.
    val unavailable = PrivateTripPaymentSummaryR354(false, null, null, null, null, null, null, null, false, false)
    // Computed at every composition. A missing quote or a throwing ledger falls back to the
    // unavailable summary.
    val summary = q?.let { runCatching { ledger.paymentSummary(it, requested) }.getOrNull() } ?: unavailable
    // A finalized trip locks the payment fields and both confirmations.
    val isFinal = id in PrivateTripPaymentRulesR354.finalizedTripIds(entryState.value)
    // An advance is confirmed when any related entry is in the advance phase. Any other phase
    // counts as a settlement.
    val advanceConfirmed = related.any { it.paymentPhase == PrivateTripPaymentPhaseR354.ADVANCE }
    val settlementConfirmed = related.any { it.paymentPhase != PrivateTripPaymentPhaseR354.ADVANCE }
    // A stage can be opened once every stage before it validates.
    val allowed = (0..3).filter { it == 0 || mapping.validation(it - 1, fields.value, q, zone).isEmpty() }.toSet()
    // Each stage after 0 is enabled when the stage just before it validates. Example: stage 0
    // valid and stage 1 invalid enables 0 and 1 but not 2. The draft is the immutable snapshot
    // read by every field, button and event.
    val draft = DraftR354(
        id = id, stage = stage.intValue, receiptsView = receiptsView.value, fields = fields.value,
        allowedStages = allowed,
        canContinue = mapping.validation(stage.intValue, fields.value, q, zone).isEmpty(),
        canOpenReceipts = q != null,
        canConfirmAdvance = q != null && !advanceConfirmed && !isFinal,
        canConfirmSettlement = q != null && !submitted.value && !isFinal && summary.available,
        canUnconfirmAdvance = advanceConfirmed, canUnconfirmSettlement = settlementConfirmed,
        canUnconfirmSchedule = q?.confirmed == true,
        advanceConfirmed = advanceConfirmed, settlementConfirmed = settlementConfirmed, scheduleConfirmed = q?.confirmed == true,
        showHome = showHome.value, busy = busy.value,
        quoteTotal = mapping.forecast(fields.value, q), approvedTotal = mapping.approved(fields.value),
        requestedAdvance = requested, receivedAdvance = summary.receivedAdvance,
        receivedSettlement = summary.receivedSettlement, receivedTotal = summary.receivedTotal, balance = summary.balance,
        advanceCaption = mapping.percent(fields.value)?.let { t("${mapping.canonical(it)}% do valor aprovado", "${mapping.canonical(it)}% of the approved amount") }.orEmpty(),
        errors = errors.value, message = message.value,
    )
    // Holds the newest callback, so the effect below calls it without restarting.
    val presentationChanged = rememberUpdatedState(onPresentationChanged)
    // Notifies on every change of stage or receipts view.
    LaunchedEffect(stage.intValue, receiptsView.value) { presentationChanged.value() }
    // Enters composition while reloading is true and runs reloadLatest once. It leaves when
    // reloadLatest clears the flag, so the next reload starts a new effect.
    if (reloading.value) LaunchedEffect(Unit) {
        reloadLatest(mapping, store, owner, ownerGuard, id, zone, ledger, reloading, english, errors, message, current, fields, lastSavedFields, lastSavedRevision, showHome, lastSavedShowHome, stage, entryState, receiptsView, receiptIntent, advanceIntent, pending, submitted, scheduleConsumed, conflict)
    }
    // The test tag lets UI tests find the form.
    Box(Modifier.fillMaxWidth().testTag("private-trip-form-r354")) {
        // Keeps the box scope so it can be handed on to the event helpers.
        val box = this
        // Built in each composition, so every event sees this composition's draft, summary and
        // related entries.
        val onEvent: (TripFlowEventR354) -> Unit = { event ->
            handleTripFlowEvent(
                mapping, isFinal, draft, onScheduled, box, busy, submitted, fields, errors, message, stage, zone,
                current, ownerGuard, conflict, lastSavedRevision, english, id, criteria, basis, store, showHome,
                lastSavedFields, lastSavedShowHome, receiptsView, summary, related, ledger, requested, pending,
                advanceIntent, receiptIntent, entryState, owner, unconfirming, scheduleConsumed, onHome, event,
            )
        }
        // Opening from the home agenda's receipt button goes straight to the receipts.
        LaunchedEffect(Unit) { if (startReceipts && quote != null) onEvent(TripFlowEventR354.ShowReceipts) }
        // The form's header, stage chips, active section and action buttons are stacked in this
        // column.
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(q?.title?.takeIf { it.isNotBlank() } ?: t("Nova viagem", "New trip"), style = MaterialTheme.typography.headlineSmall, color = colors.ink)
                // Leaving is allowed with no unsaved edits or for a draft never saved. Otherwise a
                // message asks the user to save first.
                TextButton(onClick = {
                    if (hasNoPendingEdits(fields, lastSavedFields, showHome, lastSavedShowHome) || q == null) onRecords()
                    else message.value = t("Salve ou confirme a etapa antes de sair.", "Save or confirm the step before leaving.")
                }) { Text(t("Minha agenda", "My agenda")) }
            }
            val stageNames = listOf(t("Orçamento", "Quote"), t("Aprovação", "Approval"), t("Percurso", "Route"), t("Agenda", "Schedule"))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected only outside the receipts view and is enabled when its stage
                // is allowed and nothing is running.
                stageNames.forEachIndexed { index, name ->
                    FilterChip(
                        selected = !draft.receiptsView && draft.stage == index,
                        onClick = { onEvent(TripFlowEventR354.Stage(index)) },
                        enabled = index in draft.allowedStages && !draft.busy,
                        label = { Text(name) },
                        modifier = Modifier.testTag("trip-stage-$index"),
                    )
                }
            }
            // The receipts view shows the summary amounts and the two payment fields with their
            // confirm and unconfirm buttons.
            if (draft.receiptsView) {
                RefinedResult(t("Valor aprovado pelo cliente", "Amount approved by customer"), DisplayAmounts.money(summary.approvedAmount))
                RefinedResult(t("Adiantamento solicitado", "Advance requested"), DisplayAmounts.money(draft.requestedAdvance))
                RefinedResult(t("Adiantamento recebido", "Advance received"), DisplayAmounts.money(draft.receivedAdvance))
                RefinedResult(t("Acerto recebido", "Settlement received"), DisplayAmounts.money(draft.receivedSettlement))
                RefinedResult(t("Total recebido", "Total received"), DisplayAmounts.money(draft.receivedTotal))
                RefinedResult(t("Saldo a receber", "Balance due"), DisplayAmounts.money(draft.balance))
                // The typed advance is what confirm checks against the balance.
                TripFieldR354(draft, "advanceAmount", t("Adiantamento recebido", "Advance received"), colors, english, RefinedNumberFormat.MONEY, prefix = "R$", modifier = Modifier.fillMaxWidth(), emit = onEvent)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only for a saved record with no advance yet that is not finalized.
                    DriveMaxButton(onClick = { onEvent(TripFlowEventR354.ConfirmAdvance) }, enabled = draft.canConfirmAdvance) { Text(t("Confirmar adiantamento", "Confirm advance")) }
                    if (draft.canUnconfirmAdvance) TextButton(onClick = { onEvent(TripFlowEventR354.UnconfirmAdvance) }) { Text(t("Desconfirmar", "Unconfirm")) }
                }
                // The final amount is prefilled with the open balance when the receipts view
                // opens.
                TripFieldR354(draft, "finalAmount", t("Valor efetivamente recebido", "Amount actually received"), colors, english, RefinedNumberFormat.MONEY, prefix = "R$", modifier = Modifier.fillMaxWidth(), emit = onEvent)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only for a saved, unfinalized record whose summary is available and
                    // whose settlement was not just submitted.
                    DriveMaxButton(onClick = { onEvent(TripFlowEventR354.ConfirmSettlement) }, enabled = draft.canConfirmSettlement) { Text(t("Confirmar recebimento", "Confirm receipt")) }
                    if (draft.canUnconfirmSettlement) TextButton(onClick = { onEvent(TripFlowEventR354.UnconfirmSettlement) }) { Text(t("Desconfirmar", "Unconfirm")) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { onEvent(TripFlowEventR354.BackToTrip) }) { Text(t("Voltar à viagem", "Back to trip")) }
                    // Prints only this quote with its related entries. It is disabled unless the
                    // screen matches the stored record, and a failure shows a message.
                    TextButton(
                        onClick = { if (q != null) runCatching { onPrint(listOf(q), emptyMap(), mapOf(q.id to related)) }.onFailure { message.value = t("Não foi possível abrir a impressão.", "Printing could not be opened.") } },
                        enabled = hasPrintableSnapshot(fields, lastSavedFields, showHome, lastSavedShowHome, current, conflict, lastSavedRevision),
                    ) { Text(t("Imprimir", "Print")) }
                }
            } else when (draft.stage) {
                // Stage 0 holds the trip, the customer, the distances, the rates and the estimated
                // quote.
                0 -> {
                    TripTextFieldR354(draft, "service", t("Viagem", "Trip"), colors, onEvent)
                    TripTextFieldR354(draft, "customer", t("Cliente", "Customer"), colors, onEvent)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { DistanceRow(draft, colors, english, onEvent, t) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { RateRow(draft, colors, english, onEvent, t) }
                    RefinedResult(t("Orçamento previsto", "Estimated quote"), DisplayAmounts.money(draft.quoteTotal))
                }
                // Stage 1 holds the approved amount and the advance percentage with the requested
                // advance.
                1 -> {
                    TripFieldR354(draft, "agreed", t("Valor aprovado pelo cliente", "Amount approved by customer"), colors, english, RefinedNumberFormat.MONEY, prefix = "R$", modifier = Modifier.fillMaxWidth(), emit = onEvent)
                    TripFieldR354(draft, "advancePercent", t("Adiantamento · %", "Advance · %"), colors, english, RefinedNumberFormat.DECIMAL, suffix = "%", modifier = Modifier.fillMaxWidth(), emit = onEvent)
                    RefinedResult(t("Adiantamento solicitado", "Advance requested"), DisplayAmounts.money(draft.requestedAdvance))
                    if (draft.advanceCaption.isNotBlank()) Text(draft.advanceCaption, style = MaterialTheme.typography.bodySmall, color = colors.muted)
                }
                // Stage 2 holds the distance and time breakdown. The total distance is the totalKm
                // field kept in step by the change handler.
                2 -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TripFlowDistanceFields(draft, colors, english, onEvent)(this) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TripFlowTimeFields(draft, colors, english, onEvent)(this) }
                    // An empty or unparsable totalKm is passed on as null.
                    RefinedResult(t("Percurso total", "Total distance"), DisplayAmounts.distance(mapping.number(draft.field("totalKm")), 2))
                }
                else -> {
                    // Stage 3 holds the date and time, the show-home choice and the schedule
                    // buttons.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { DateTimeRow(draft, colors, onEvent, t) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = draft.showHome, onCheckedChange = { onEvent(TripFlowEventR354.ShowHome(it)) })
                        Text(t("Mostrar na Home", "Show on Home"), style = MaterialTheme.typography.bodySmall)
                    }
                    // Scheduling is disabled only while busy. Validation happens in the event
                    // handler.
                    DriveMaxButton(onClick = { onEvent(TripFlowEventR354.Schedule) }, enabled = !draft.busy) { Text(t("Confirmar agendamento", "Confirm schedule")) }
                    if (draft.canUnconfirmSchedule) TextButton(onClick = { onEvent(TripFlowEventR354.UnconfirmSchedule) }) { Text(t("Desconfirmar agendamento", "Unconfirm schedule")) }
                }
            }
            // The navigation row is hidden in the receipts view, which has its own back button.
            if (!draft.receiptsView) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Going back is a Stage event as well, so it also saves through persist.
                if (draft.stage > 0) TextButton(onClick = { onEvent(TripFlowEventR354.Stage(draft.stage - 1)) }) { Text(t("Voltar", "Back")) }
                // Continuing is offered up to stage 2 and saves before moving.
                if (draft.stage < 3) DriveMaxButton(onClick = { onEvent(TripFlowEventR354.Stage(draft.stage + 1)) }, enabled = !draft.busy) { Text(t("Salvar e continuar", "Save and continue")) }
                // The receipts are offered from stage 1 on, matching showReceipts' stage-1
                // validation.
                if (draft.stage >= 1) DriveMaxOutlinedButton(onClick = { onEvent(TripFlowEventR354.ShowReceipts) }, enabled = !draft.busy) { Text(t("Recebimentos", "Receipts")) }
            }
            // Shown only when the host gave onStartNew and the record was saved at least once.
            if (onStartNew != null && q != null) TextButton(onClick = { startNewIfClear(onStartNew, id, ownerGuard, fields, lastSavedFields, showHome, lastSavedShowHome, busy) }) { Text(t("Nova viagem", "New trip")) }
            // Delete only stages the dialog. The store is changed in the dialog's confirm button.
            if (q != null) TextButton(onClick = { deleteIfAllowed(ledger, id, ownerGuard, busy, conflict, current, lastSavedRevision, english, errors, message, deleting) }) { Text(t("Excluir", "Delete")) }
            // Shown only while a conflict is raised.
            if (conflict.value) TextButton(onClick = { reloadIfChanged(box, ownerGuard, busy, conflict, current, lastSavedRevision, store, id, reloading, stage, receiptsView, message) }) { Text(t("Recarregar", "Reload")) }
            // General errors and messages appear under the buttons. Field errors are shown by the
            // fields themselves.
            draft.errors["general"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            draft.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // The unconfirm dialog opens while an action is staged. Cancel or dismissal only clears it.
    unconfirming.value?.let { action ->
        AlertDialog(
            onDismissRequest = { unconfirming.value = null },
            confirmButton = {
                TextButton(onClick = {
                    applyUnconfirm(mapping, store, ledger, ownerGuard, unconfirming, conflict, current, lastSavedRevision, english, errors, message, busy, scheduleConsumed, receiptsView, entryState, submitted, pending, receiptIntent, advanceIntent, action)
                }) { Text(t("Desconfirmar", "Unconfirm")) }
            },
            dismissButton = { TextButton(onClick = { unconfirming.value = null }) { Text(t("Cancelar", "Cancel")) } },
            title = { Text(t("Desconfirmar?", "Unconfirm?")) },
            text = { Text(t("A confirmação é retirada; nenhum dinheiro é devolvido.", "The confirmation is removed; no money is returned.")) },
        )
    }
    // A removal that fails or throws shows a message. A success closes the dialog and calls
    // onRemoved with this id.
    deleting.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val removed = runCatching { store.remove(target) }.getOrDefault(false)
                    deleting.value = null
                    if (removed) onRemoved(id) else message.value = t("Não foi possível excluir. Reabra o registro.", "Could not delete. Reopen the record.")
                }) { Text(t("Excluir", "Delete")) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text(t("Cancelar", "Cancel")) } },
            title = { Text(t("Excluir registro?", "Delete record?")) },
        )
    }
}

// Hosts the trip form of the active draft: scheduling commits the draft, a new trip or a removal
// moves on to a fresh draft, and leaving for the records switches away from it.
@Composable
internal fun PrivateTripFlowHostR354(
    owner: String,
    activeId: String?,
    quote: PrivateTripQuote?,
    entries: List<PrivateTripEntry>,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    store: PrivateTripQuoteStore,
    ledger: PrivateTripLedger,
    ownerGuard: () -> Boolean,
    startWithReceipts: Boolean,
    onHome: () -> Unit,
    onPresentationChanged: suspend () -> Unit,
    onDraftCommitted: (String, Boolean) -> Unit,
    onDraftActivated: (String) -> Unit,
    onDraftInvalidated: (String) -> Unit,
    onPrintQuote: (PrivateTripQuote, List<PrivateTripEntry>?) -> Unit,
    onBeforeSwitch: (String) -> Unit,
) {
    // Without an active id nothing is drawn.
    val id = activeId ?: return
    // Saving has no side effect here. Leaving for the records calls onBeforeSwitch, and printing
    // calls onPrintQuote once per quote with that quote's payments, ignoring the receipt map.
    // Scheduling, removal and new trips go to the host's draft callbacks.
    PrivateTripFormR354(
        owner = owner, id = id, quote = quote, entries = entries, criteria = criteria, basis = basis,
        store = store, ledger = ledger, ownerGuard = ownerGuard, startReceipts = startWithReceipts,
        onSaved = {}, onRecords = { onBeforeSwitch(id) }, onHome = onHome,
        onPresentationChanged = onPresentationChanged,
        onPrint = { quotes, _, payments -> quotes.forEach { onPrintQuote(it, payments[it.id]) } },
        onScheduled = onDraftCommitted, onRemoved = onDraftInvalidated, onStartNew = onDraftActivated,
    )
}
