package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.ZoneId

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
    // The check throws rather than returning, so a changed account gives no snapshot.
    check(guarded(ownerGuard))
    return Triple(latest, values, payments)
}

private fun persist(
    ownerGuard: () -> Boolean,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String>,
    conflict: MutableState<Boolean>,
    current: MutableState<PrivateTripQuote?>,
    lastSavedRevision: MutableIntState,
    english: Boolean,
    mapping: PrivateTripFlowMappingR354,
    zone: ZoneId?,
    fields: MutableState<Map<String, String>>,
    id: String,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis,
    store: PrivateTripQuoteStore,
    showHome: MutableState<Boolean>,
    lastSavedFields: MutableState<Map<String, String>>,
    lastSavedShowHome: MutableState<Boolean>,
    targetStage: Int,
    schedule: Boolean = false
): PrivateTripQuote? {
    if (!guarded(ownerGuard)) { failure(errors, message, "A conta mudou. Reabra a viagem."); return null }
    if (knownConflict(conflict, current, lastSavedRevision)) { conflictFailure(conflict, english, errors, message); return null }
    // A scheduled save validates up to stage 3; otherwise a target of 2 or more validates stage 1,
    // and lower targets validate stage 0.
    val requiredStage = if (schedule) 3 else if (targetStage >= 2) 1 else 0
    val invalid = valid(mapping, zone, fields, current, requiredStage)
    if (invalid.isNotEmpty()) { errors.value = invalid; return null }
    return runCatching {
        val source = current.value
        val snapshot = fields.value
        val saved = mapping.quote(
            id, source, snapshot, targetStage, showHome.value, schedule,
            criteria, basis, System.currentTimeMillis(), zone!!
        )
        // A false result from save throws here, so the fallback below decides between a conflict
        // and a generic failure.
        check(store.save(current.value, saved))
        current.value = saved
        lastSavedRevision.intValue = saved.revision
        // The saved baseline keeps its own copy of the current field map.
        lastSavedFields.value = fields.value.toMap()
        lastSavedShowHome.value = showHome.value
        errors.value = emptyMap()
        saved
    }.getOrElse {
        // A stored record that differs from the current quote means another save won.
        val conflictDetected = runCatching {
            check(guarded(ownerGuard))
            // If the guard or the store read fails, this yields false and the generic failure
            // message is shown.
            store.all().singleOrNull { entry -> entry.id == id } != current.value
        }.getOrDefault(false)
        if (conflictDetected) { conflictFailure(conflict, english, errors, message) }
        else failure(errors, message, "O registro mudou ou não foi salvo. Reabra a viagem antes de tentar novamente.")
        null
    }
}

private fun confirm(
    mapping: PrivateTripFlowMappingR354,
    summary: PrivateTripPaymentSummaryR354?,
    related: List<PrivateTripEntry>,
    id: String,
    ledger: PrivateTripLedger,
    store: PrivateTripQuoteStore,
    requested: Double?,
    submitted: MutableState<Boolean>,
    zone: ZoneId?,
    fields: MutableState<Map<String, String>>,
    current: MutableState<PrivateTripQuote?>,
    errors: MutableState<Map<String, String>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    stage: MutableIntState,
    ownerGuard: () -> Boolean,
    conflict: MutableState<Boolean>,
    lastSavedRevision: MutableIntState,
    english: Boolean,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis,
    showHome: MutableState<Boolean>,
    lastSavedFields: MutableState<Map<String, String>>,
    lastSavedShowHome: MutableState<Boolean>,
    pending: MutableState<PrivateTripPaymentRequestR354?>,
    advanceIntent: MutableState<String?>,
    receiptIntent: MutableState<String?>,
    entries: MutableState<List<PrivateTripEntry>?>,
    phase: PrivateTripPaymentPhaseR354
) {
    // Only a settlement is blocked after submission; an advance can still run.
    if (submitted.value && phase == PrivateTripPaymentPhaseR354.SETTLEMENT) return
    val invalid = valid(mapping, zone, fields, current, 1)
    if (invalid.isNotEmpty()) { errors.value = invalid; return }
    val key = if (phase == PrivateTripPaymentPhaseR354.ADVANCE) "advanceAmount" else "finalAmount"
    val amount = mapping.number(fields.value[key])
    val balance = summary?.takeIf { it.available }?.balance
    // Zero is accepted only for a settlement when the balance is already zero; for example,
    // balance 0.0 with settlement 0.0 passes, while advance 0.0, any negative amount, or 150.0
    // against a balance of 100.0 fails.
    if (amount == null || balance == null || amount > balance || amount < 0.0 || (amount == 0.0 && (phase != PrivateTripPaymentPhaseR354.SETTLEMENT || balance != 0.0))) {
        failure(errors, message, "Confira o valor efetivamente recebido e o saldo da viagem."); return
    }
    // A trip holds one advance, so any existing advance entry stops a second one.
    if (phase == PrivateTripPaymentPhaseR354.ADVANCE && related.any { it.paymentPhase == phase }) {
        failure(errors, message, "O adiantamento já está confirmado. Seu recebimento foi preservado."); return
    }
    busy.value = true
    try {
        // The target stage is at least 1 and schedule stays false, so the save validates stage 0
        // or 1.
        val quote = persist(ownerGuard,
            errors, message, conflict, current, lastSavedRevision, english, mapping, zone, fields, id, criteria, basis,
            store, showHome, lastSavedFields, lastSavedShowHome,
            maxOf(stage.intValue, 1)
        ) ?: return
        // Reuse a matching pending request; otherwise create one from the stored intent.
        val quoteRequest = pending.value
        val request = quoteRequest?.takeIf {
            it.phase == phase && it.amount == amount && it.tripId == id
        } ?: run {
            val key = if (phase == PrivateTripPaymentPhaseR354.ADVANCE) advanceIntent.value else receiptIntent.value
            PrivateTripPaymentRequestR354(
                id, key, phase, mapping.money(amount),
                System.currentTimeMillis(), true
            ).also { pending.value = it }
        }
        val saved = ledger.recordPayment(store, quote, request)
        if (!saved.ok) {
            failure(errors, message, "Não foi possível confirmar o recebimento. Confira o registro antes de tentar novamente.")
            return
        }
        entries.value = ledger.entries(); errors.value = emptyMap(); pending.value = request
        // This flag is what blocks a repeated settlement at the top of this function.
        if (phase == PrivateTripPaymentPhaseR354.SETTLEMENT) submitted.value = true
        message.value = if (ledger.paymentSummary(quote, requested).settled)
            "Viagem quitada. Adiantamento + acerto = total recebido."
        else if (phase == PrivateTripPaymentPhaseR354.ADVANCE) "Adiantamento confirmado. O saldo permanece a receber."
        else "Acerto parcial conferido. O saldo permanece a receber."
    } catch (_: Exception) {
        failure(errors, message, "A confirmação não foi concluída. Reabra os recebimentos antes de repetir.")
    } finally { busy.value = false }
}
