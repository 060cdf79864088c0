package br.com.calvizo.app

import android.content.Context
import androidx.compose.runtime.MutableState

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
 * Shared by every "new" entry point; kind becomes the mode and decides the section.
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
    // Only "plan" gets its own section; "km" and any other kind fall back to "quote".
    writeSection(section, if (kind == "plan") "plan" else "quote")
    // Clearing the edited quote and the selection makes the form open blank rather than prefilled
    // from an earlier trip.
    writeEditing(editing, null)
    writeSelected(selected, emptySet())
    // The new-type chooser is closed before the form opens, so the two are never both set to
    // visible.
    writeChoosingNew(choosingNew, false)
    writeForm(form, true)
}

private fun openNewKmForm(
    mode: MutableState<String>,
    section: MutableState<String>,
    editing: MutableState<PrivateTripQuote?>,
    selected: MutableState<Set<String>>,
    choosingNew: MutableState<Boolean>,
    form: MutableState<Boolean>,
) = newForm(mode, section, editing, selected, choosingNew, form, "km")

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
 * Reads periodKind at call time, so receipts follow whatever period type is current when printing
 * starts.
 */
private fun printChosenTrips(
    ctx: Context,
    owner: String,
    printable: List<PrivateTripQuote>,
    currentReceipts: Map<String, PrivateTripQuote>,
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
    // Details are cleared before the receipt is set, so the two views are never both holding a
    // trip.
    writeDetails(details, null)
    writeReceipt(receipt, q)
}
