package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.ZoneId
import java.util.UUID

// State getters and setters, validation, the owner guard, failure reporting and the reload flow
// of the PrivateTripWorkspaceR354 workspace.
internal fun localized(english: Boolean, pt: String, en: String) = if (english) en else pt

/**
 * These accessors read or write the Compose state value directly. A write is what triggers
 * recomposition of readers.
 */
private fun getCurrentQuote(current: MutableState<PrivateTripQuote?>): PrivateTripQuote? = current.value
private fun setCurrentQuote(current: MutableState<PrivateTripQuote?>, quote: PrivateTripQuote?) { current.value = quote }
private fun getFields(fields: MutableState<Map<String, String>>): Map<String, String> = fields.value
private fun setFields(fields: MutableState<Map<String, String>>, map: Map<String, String>) { fields.value = map }
private fun getLastSavedFields(lastSavedFields: MutableState<Map<String, String>>): Map<String, String> = lastSavedFields.value
private fun setLastSavedFields(lastSavedFields: MutableState<Map<String, String>>, map: Map<String, String>) { lastSavedFields.value = map }
private fun getLastSavedRevision(lastSavedRevision: MutableIntState): Int = lastSavedRevision.value
private fun setLastSavedRevision(lastSavedRevision: MutableIntState, i: Int) { lastSavedRevision.value = i }
private fun getLastSavedShowHome(lastSavedShowHome: MutableState<Boolean>): Boolean = lastSavedShowHome.value
private fun setLastSavedShowHome(lastSavedShowHome: MutableState<Boolean>, z: Boolean) { lastSavedShowHome.value = z }
private fun getStage(stage: MutableIntState): Int = stage.value
private fun setStage(stage: MutableIntState, i: Int) { stage.value = i }
private fun getReceiptsView(receiptsView: MutableState<Boolean>): Boolean = receiptsView.value
private fun setReceiptsView(receiptsView: MutableState<Boolean>, z: Boolean) { receiptsView.value = z }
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
private fun getPending(pending: MutableState<PrivateTripPaymentRequestR354?>): PrivateTripPaymentRequestR354? = pending.value
private fun setPending(pending: MutableState<PrivateTripPaymentRequestR354?>, r: PrivateTripPaymentRequestR354?) { pending.value = r }
private fun getScheduleConsumed(scheduleConsumed: MutableState<Boolean>): Boolean = scheduleConsumed.value
private fun setScheduleConsumed(scheduleConsumed: MutableState<Boolean>, z: Boolean) { scheduleConsumed.value = z }
private fun getDeleting(deleting: MutableState<PrivateTripQuote?>): PrivateTripQuote? = deleting.value
private fun setDeleting(deleting: MutableState<PrivateTripQuote?>, quote: PrivateTripQuote?) { deleting.value = quote }
private fun getConflict(conflict: MutableState<Boolean>): Boolean = conflict.value
private fun setConflict(conflict: MutableState<Boolean>, z: Boolean) { conflict.value = z }
private fun getReloading(reloading: MutableState<Boolean>): Boolean = reloading.value
private fun setReloading(reloading: MutableState<Boolean>, z: Boolean) { reloading.value = z }
private fun getUnconfirming(unconfirming: MutableState<PrivateTripUnconfirmR359?>): PrivateTripUnconfirmR359? = unconfirming.value
private fun setUnconfirming(unconfirming: MutableState<PrivateTripUnconfirmR359?>, r: PrivateTripUnconfirmR359?) { unconfirming.value = r }

/**
 * Validation reads the fields and quote at the time of the call, for the given stage.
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
    quote = getCurrentQuote(current),
    zone = zone
)

/**
 * Any exception thrown by the owner guard counts as "not the owner", so callers never see it and
 * treat it as a failed check.
 */
private fun guarded(ownerGuard: () -> Boolean) = runCatching(ownerGuard).getOrDefault(false)

private fun failure(
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    text: String,
) {
    // Field-level errors are replaced by a single "general" entry, and any status message is
    // cleared so it is not shown together with the error.
    setErrors(errors, mapOf("general" to text))
    setMessage(message, null)
}

/**
 * With no current quote, -1 is compared with the saved revision, so this matches only if the
 * baseline revision is also -1. A deleted quote never matches.
 */
private fun baselineMatches(
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
) = (getCurrentQuote(current)?.revision ?: -1) == getLastSavedRevision(lastSavedRevision) &&
    getCurrentQuote(current)?.deleted != true

/**
 * The conflict flag persists once set, so a conflict is still reported after the revisions line up
 * again, until a successful reload clears it.
 */
private fun knownConflict(
    conflict: MutableState<Boolean>,
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
) = getConflict(conflict) || !baselineMatches(current, lastSavedRevision)

private fun conflictFailure(
    conflict: MutableState<Boolean>,
    english: Boolean,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String?>,
) {
    // The flag is set before the message, so later checks through knownConflict keep failing even
    // if the revisions compare equal.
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
    // Any thrown check or store error leads to onFailure. The draft fields, baseline and stage are
    // left as they were.
    runCatching {
        check(guarded(ownerGuard))
        // Exactly one stored record must carry this id; none or several count as missing.
        val quote = checkNotNull(store.all().singleOrNull { quote -> quote.id == id })
        check(!quote.deleted)
        // A null result from withCurrent is treated as a reload failure, the same as a missing
        // record.
        checkNotNull(
            store.withCurrent(owner, quote) {
                reloadLatestLambda(mapping, quote, zone, ledger, ownerGuard)
            }
        )
    }.onSuccess { (latest, values, payments) ->
        if (!guarded(ownerGuard)) {
            // Every exit path clears the reloading flag before reporting.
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
        setCurrentQuote(current, latest)
        setFields(fields, values)
        // The baseline is a separate copy from toMap, so it is not the same map object as the
        // editable fields.
        setLastSavedFields(lastSavedFields, values.toMap())
        setLastSavedRevision(lastSavedRevision, latest.revision)
        setShowHome(showHome, mapping.initialShowHome(latest))
        // The baseline visibility is copied from the value just derived, so the reload starts with
        // no unsaved visibility change.
        setLastSavedShowHome(lastSavedShowHome, getShowHome(showHome))
        setStage(stage, mapping.initialStage(latest))
        setEntries(entries, payments)
        setReceiptsView(receiptsView, false)
        // New random intent ids are issued on reload, so ids from before the reload are not
        // reused.
        setReceiptIntent(receiptIntent, UUID.randomUUID().toString())
        setAdvanceIntent(advanceIntent, UUID.randomUUID().toString())
        setPending(pending, null)
        setSubmitted(submitted, false)
        setScheduleConsumed(scheduleConsumed, false)
        setErrors(errors, emptyMap())
        setMessage(message, null)
        setConflict(conflict, false)
        // The reloading flag is cleared only after all state has been replaced, so no half-applied
        // record is shown as settled.
        setReloading(reloading, false)
    }.onFailure {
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
