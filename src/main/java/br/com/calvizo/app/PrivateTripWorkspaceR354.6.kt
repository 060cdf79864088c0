package br.com.calvizo.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.ZoneId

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
    basis: PrivateTripCostBasis,
    store: PrivateTripQuoteStore,
    showHome: MutableState<Boolean>,
    lastSavedFields: MutableState<Map<String, String>>,
    lastSavedShowHome: MutableState<Boolean>,
    receiptsView: MutableState<Boolean>,
    summary: PrivateTripPaymentSummaryR354,
    related: List<PrivateTripQuote>,
    ledger: PrivateTripLedger,
    requested: Double?,
    pending: MutableState<PrivateTripPaymentRequestR354?>,
    advanceIntent: MutableState<String?>,
    receiptIntent: MutableState<String?>,
    entries: MutableState<List<PrivateTripLedgerEntry>?>,
    owner: String,
    unconfirming: MutableState<Pair<PrivateTripUnconfirmKindR359, ExpectedTripState>?>,
    scheduleConsumed: MutableState<Boolean>,
    onHome: () -> Unit,
    event: TripFlowEventR354,
) {
    // Every event is dropped while an operation is running.
    if (busyOf(busy)) return
    when (event) {
        is TripFlowEventR354.Change -> {
            if (event.field !in mapping.editable) return
            // Once the trip is final, the agreed price and both payment amounts are frozen, even
            // if mapping lists them as editable.
            if (isFinal && event.field in setOf("agreed", "advanceAmount", "finalAmount")) return
            // After the advance is confirmed its amount is locked. The final amount stays editable
            // until the trip is submitted.
            if (d.advanceConfirmed && event.field == "advanceAmount") return
            if (submittedOf(submitted) && event.field == "finalAmount") return
            // Caps input length at 300 characters for service, 120 for customer and 24 for every
            // other field.
            setFields(fields, fieldsOf(fields) + (event.field to event.value.take(
                when (event.field) {
                "service" -> 300
                "customer" -> 120
                else -> 24
            })))
            setErrors(errors, emptyMap())
            setMessage(message, null)
            // Keep the total distance in step with its three parts once all of them are numbers.
            if (event.field in setOf("passengerKm", "pickupKm", "returnKm")) {
                val parts = listOf("passengerKm", "pickupKm", "returnKm")
                    .map { mapping.number(fieldsOf(fields)[it]) }
                if (parts.all { it != null }) {
                    val total = parts.sumOf { it!! }
                    // For example, parts 10, 3 and 2 give a totalKm of 15. A sum of zero leaves
                    // totalKm as it was.
                    if (total > 0.0) setFields(fields, fieldsOf(fields) + ("totalKm" to mapping.canonical(total)))
                }
            }
            val map = valid(mapping, zone, fields, current, stageOf(stage))
            // Shows only the edited field's error, plus totalKm when a distance part changed, so
            // untouched fields stay unmarked.
            setErrors(errors, map.filterKeys { it == event.field || (it == "totalKm" && event.field in setOf("passengerKm", "pickupKm", "returnKm")) })
        }
        is TripFlowEventR354.Stage -> if (event.index in 0..3) {
            // Validates every stage before the target. Index 2 checks stage 1, and index 0 checks
            // stage 0.
            val validation = valid(mapping, zone, fields, current, (event.index - 1).coerceAtLeast(0))
            // Only moving forward is blocked by validation errors. Staying or going back needs
            // just a successful save, and the stage changes only when persist returns a quote.
            if (event.index > stageOf(stage) && validation.isNotEmpty()) {
                setErrors(errors, validation)
            } else if (persist(ownerGuard, errors, message, conflict, current, lastSavedRevision, english, mapping, zone, fields, id, criteria, basis, store, showHome, lastSavedFields, lastSavedShowHome, event.index) != null) {
                setStage(stage, event.index); setReceiptsView(receiptsView, false); setMessage(message, null)
            }
        }
        TripFlowEventR354.ConfirmAdvance -> confirm(mapping, summary, related, id, ledger, store, requested, submitted, zone, fields, current, errors, message, busy, stage, ownerGuard, conflict, lastSavedRevision, english, criteria, basis, showHome, lastSavedFields, lastSavedShowHome, pending, advanceIntent, receiptIntent, entries, PrivateTripPaymentPhaseR354.ADVANCE)
        TripFlowEventR354.ConfirmSettlement -> confirm(mapping, summary, related, id, ledger, store, requested, submitted, zone, fields, current, errors, message, busy, stage, ownerGuard, conflict, lastSavedRevision, english, criteria, basis, showHome, lastSavedFields, lastSavedShowHome, pending, advanceIntent, receiptIntent, entries, PrivateTripPaymentPhaseR354.SETTLEMENT)
        TripFlowEventR354.UnconfirmAdvance -> prepareUnconfirm(ownerGuard, conflict, current, lastSavedRevision, english, errors, message, store, owner, ledger, entries, id, unconfirming, PrivateTripUnconfirmKindR359.ADVANCE)
        TripFlowEventR354.UnconfirmSettlement -> prepareUnconfirm(ownerGuard, conflict, current, lastSavedRevision, english, errors, message, store, owner, ledger, entries, id, unconfirming, PrivateTripUnconfirmKindR359.SETTLEMENT)
        TripFlowEventR354.UnconfirmSchedule -> prepareUnconfirm(ownerGuard, conflict, current, lastSavedRevision, english, errors, message, store, owner, ledger, entries, id, unconfirming, PrivateTripUnconfirmKindR359.SCHEDULE)
        TripFlowEventR354.ShowReceipts -> showReceipts(ledger, requested, mapping, ownerGuard, errors, message, zone, fields, current, stage, conflict, lastSavedRevision, english, id, criteria, basis, store, showHome, lastSavedFields, lastSavedShowHome, entries, receiptsView, submitted, receiptIntent, pending)
        // Clearing submitted here unlocks the final amount again.
        TripFlowEventR354.BackToTrip -> { setReceiptsView(receiptsView, false); setSubmitted(submitted, false); setMessage(message, null) }
        is TripFlowEventR354.ShowHome -> setShowHome(showHome, event.value)
        TripFlowEventR354.Schedule -> {
            // Scheduling is one-shot, so later Schedule events do nothing.
            if (scheduleConsumedOf(scheduleConsumed)) return
            // Always validates through stage 3, whatever stage is shown.
            val validation = valid(mapping, zone, fields, current, 3)
            if (validation.isNotEmpty()) setErrors(errors, validation) else {
                val saved = persist(ownerGuard, errors, message, conflict, current, lastSavedRevision, english, mapping, zone, fields, id, criteria, basis, store, showHome, lastSavedFields, lastSavedShowHome, 3, true)
                // The owner is checked again after the save before scheduling is marked as
                // consumed. onScheduled takes precedence, and onHome runs only when no callback is
                // given and showHome is set.
                if (saved != null && guarded(ownerGuard)) { setScheduleConsumed(scheduleConsumed, true); setMessage(message, "Agendamento confirmado nesta conta."); if (onScheduled != null) onScheduled(saved.id, showHomeOf(showHome)) else if (showHomeOf(showHome)) onHome() }
                }
            }
        }
}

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
    // Does nothing unless the caller owns the trip, nothing is unsaved and no operation is
    // running.
    if (guarded(ownerGuard) && hasNoPendingEdits(fields, lastSavedFields, showHome, lastSavedShowHome) && !busyOf(busy)) {
        onStartNew(id)
    }
}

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
        !busyOf(busy) &&
        onOpenCollection != null
    ) {
        onOpenCollection(id)
    }
}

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
    if (!guarded(ownerGuard) || busyOf(busy)) return
    // A conflict already known skips the store read. A failed read counts as unchanged.
    // singleOrNull gives null when the id is missing or appears twice, so that case reads as
    // changed unless no quote is loaded.
    val changed = knownConflict(conflict, current, lastSavedRevision) || runCatching {
        store.all().singleOrNull { it.id == id } != currentQuoteOf(current)
    }.getOrDefault(false)
    // A detected change flags a conflict and starts a reload. Otherwise the view resets to stage
    // 0, but only if a quote is loaded.
    if (changed) {
        setConflict(conflict, true)
        setReloading(reloading, true)
    } else if (currentQuoteOf(current) != null) {
        setStage(stage, 0)
        setReceiptsView(receiptsView, false)
        setMessage(message, null)
    }
}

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
    if (!guarded(ownerGuard) || busyOf(busy)) return
    // A known conflict is reported instead of deleting. Otherwise this only marks the quote for
    // deletion, and only if the ledger allows it.
    if (knownConflict(conflict, current, lastSavedRevision)) conflictFailure(conflict, english, errors, message)
    else if (ledger.canDelete(id)) setDeleting(deleting, currentQuoteOf(current))
}
