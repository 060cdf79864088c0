package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.ZoneId
import java.util.UUID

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
    if (!guarded(ownerGuard)) return
    // A conflict already known is reported before the quote is read, so nothing is staged against
    // a stale revision.
    if (knownConflict(conflict, current, lastSavedRevision)) return conflictFailure(
        conflict, english, errors, message
    )
    // With no quote loaded there is nothing to unconfirm, and no message is shown.
    val quote = current.value ?: return

    runCatching {
        // Re-checks the ledger and the quote against the stored record before staging the request.
        check(
            store.withCurrent(owner, quote) {
                val freshEntries = ledger.entries()
                // Payment kinds need the stored ledger to equal the entries on screen. A schedule
                // unconfirm does not touch the ledger, so it skips this comparison.
                if (kind != PrivateTripUnconfirmKindR359.SCHEDULE && freshEntries !=
                    entries.value
                ) {
                    error("Check failed.")
                }
                if (kind == PrivateTripUnconfirmKindR359.SCHEDULE) {
                    // A schedule can only be unconfirmed while the quote is still confirmed.
                    check(quote.confirmed) { "Check failed." }
                } else {
                    val phase = if (kind == PrivateTripUnconfirmKindR359.ADVANCE) {
                        PrivateTripPaymentPhaseR354.ADVANCE
                    } else {
                        PrivateTripPaymentPhaseR354.SETTLEMENT
                    }
                    // A matching entry is needed for this trip, keyed by tripId or by its own id
                    // when tripId is null. Settlement matches any phase other than ADVANCE.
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
                // Ownership is checked again inside withCurrent, since the account may change
                // between the first guard and staging.
                if (!guarded(ownerGuard)) error("Check failed.")
                // The staged action keeps the quote and the ledger snapshot it was checked
                // against, and applyUnconfirm compares against that snapshot.
                unconfirming.value = PrivateTripUnconfirmR359(kind, quote, freshEntries)
                true
            } == true
        )
    }.onFailure {
        // A failed check, an exception, or withCurrent returning anything but true all give the
        // same "record changed" message.
        failure(
            errors,
            message,
            copy(
                english,
                "O registro mudou. Reabra a viagem antes de desconfirmar.",
                "The record changed. Reopen the trip before unconfirming."
            )
        )
    }
}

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
    // Every early exit clears the staged action, so a stale confirmation cannot be applied later.
    if (!guarded(ownerGuard)) {
        unconfirming.value = null
        return
    }
    if (knownConflict(conflict, current, lastSavedRevision)) {
        unconfirming.value = null
        return conflictFailure(conflict, english, errors, message)
    }
    // If the quote changed after staging, it is treated as a conflict rather than applied to a
    // different record.
    if (current.value != action.quote) {
        unconfirming.value = null
        return conflictFailure(conflict, english, errors, message)
    }
    busy.value = true
    try {
        if (action.kind == PrivateTripUnconfirmKindR359.SCHEDULE) {
            val new = mapping.unconfirmSchedule(action.quote)
            // A false result from save becomes an exception, so the catch below reports it.
            check(store.save(action.quote, new)) { "Check failed." }
            current.value = new
            // Recording the new revision keeps knownConflict from flagging this save as a foreign
            // change.
            lastSavedRevision.intValue = new.revision
            scheduleConsumed.value = false
            receiptsView.value = false
            errors.value = emptyMap()
            message.value =
                copy(
                    english,
                    "Agendamento desconfirmado. A viagem continua salva e saiu dos lembretes da Home.",
                    "Schedule unconfirmed. The saved trip remains and its Home reminder was removed."
                )
        } else {
            val phase =
                if (action.kind == PrivateTripUnconfirmKindR359.ADVANCE) {
                    PrivateTripPaymentPhaseR354.ADVANCE
                } else {
                    PrivateTripPaymentPhaseR354.SETTLEMENT
                }
            // The staged entries go along so the ledger acts on the snapshot that was checked, not
            // a newer one.
            val result = ledger.unconfirmPayment(
                store, action.quote, phase, action.requestId, entries = action.entries
            )
            if (!result.ok) {
                failure(
                    errors,
                    message,
                    when (result.code) {
                        "refund_attached" -> copy(
                            english,
                            "Este recebimento j\u00e1 possui estorno. Confira a devolu\u00e7\u00e3o na Carteira antes de corrigir a confirma\u00e7\u00e3o.",
                            "This receipt has a refund. Review the return in Wallet before correcting its confirmation."
                        )
                        "stale_quote", "stale_receipt" -> copy(
                            english,
                            "O registro mudou. Reabra a viagem antes de desconfirmar.",
                            "The record changed. Reopen the trip before unconfirming."
                        )
                        else -> copy(
                            english,
                            "A desconfirma\u00e7\u00e3o n\u00e3o foi gravada. Reabra os recebimentos antes de repetir.",
                            "Unconfirming was not saved. Reopen receipts before retrying."
                        )
                    }
                )
            } else {
                entries.value = ledger.entries()
                submitted.value = false
                pending.value = null
                // New intent ids are drawn so the next submission does not reuse the previous
                // ones.
                receiptIntent.value = UUID.randomUUID().toString()
                advanceIntent.value = UUID.randomUUID().toString()
                errors.value = emptyMap()
                message.value =
                    copy(
                        english,
                        "Confirma\u00e7\u00e3o retirada. Os campos foram preservados; nenhum dinheiro foi devolvido.",
                        "Confirmation removed. Inputs were preserved; no money was returned."
                    )
            }
        }
    } catch (e: Exception) {
        failure(
            errors,
            message,
            copy(
                english,
                "N\u00e3o foi poss\u00edvel desconfirmar. Reabra o registro para conferir; os campos foram mantidos.",
                "Unable to unconfirm. Reopen the record to review it; inputs were kept."
            )
        )
    } finally {
        // Busy and the staged action are reset on success, failure and exception alike.
        busy.value = false
        unconfirming.value = null
    }
}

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
    id: String, criteria: DriverCriteria, basis: PrivateTripCostBasis,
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
    if (!guarded(ownerGuard)) {
        return failure(
            errors, message, "A conta mudou. Reabra a viagem."
        )
    }
    // Validation runs against stage 1, and a failure sends the user back to that stage.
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
        entries.value = ledger.entries()
        val quote = current.value!!
        val summary = ledger.paymentSummary(quote, requested)
        if (!summary.available) failure(
            errors,
            message,
            "N\u00e3o foi poss\u00edvel conferir os recebimentos. Os dados foram preservados."
        )
        else {
            // finalAmount is overwritten with the canonical balance. The copy into lastSavedFields
            // keeps this fill-in from counting as a pending edit.
            fields.value =
                fields.value + (
                    "finalAmount" to mapping.canonical(
                        summary.balance!!
                    )
                )
            lastSavedFields.value = fields.value.toMap()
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
    fields.value == lastSavedFields.value && showHome.value == lastSavedShowHome.value
}.getOrDefault(false)

/**
 * A snapshot is printable only when there are no unsaved edits, a quote is present and no conflict
 * is known.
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
