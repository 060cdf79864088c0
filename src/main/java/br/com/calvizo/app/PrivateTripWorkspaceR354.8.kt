package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

// State accessors for the private trip records screen, a money text formatter, and helpers
// for opening and printing the chosen trip quotes.
internal fun getSelected(selectedDelegate: MutableState<Set<String>>): Set<String> = selectedDelegate.value

internal fun setSelected(selectedDelegate: MutableState<Set<String>>, set: Set<String>) { selectedDelegate.value = set }

internal fun getKind(kindDelegate: MutableState<String>): String = kindDelegate.value
private fun setKind(kindDelegate: MutableState<String>, s: String) { kindDelegate.value = s }

private fun getFrom(fromDelegate: MutableState<Long?>): Long? = fromDelegate.value
private fun setFrom(fromDelegate: MutableState<Long?>, l: Long?) { fromDelegate.value = l }

private fun getUntil(untilDelegate: MutableState<Long?>): Long? = untilDelegate.value
private fun setUntil(untilDelegate: MutableState<Long?>, l: Long?) { untilDelegate.value = l }

private fun getAppliedFrom(appliedFromDelegate: MutableState<Long?>): Long? = appliedFromDelegate.value
private fun setAppliedFrom(appliedFromDelegate: MutableState<Long?>, l: Long?) { appliedFromDelegate.value = l }

private fun getAppliedUntil(appliedUntilDelegate: MutableState<Long?>): Long? = appliedUntilDelegate.value
private fun setAppliedUntil(appliedUntilDelegate: MutableState<Long?>, l: Long?) { appliedUntilDelegate.value = l }

private fun getDeleting(deletingDelegate: MutableState<List<PrivateTripQuote>>): List<PrivateTripQuote> = deletingDelegate.value
internal fun setDeleting(deletingDelegate: MutableState<List<PrivateTripQuote>>, list: List<PrivateTripQuote>) { deletingDelegate.value = list }

private fun getMessage(messageDelegate: MutableState<String>): String = messageDelegate.value
internal fun setMessage(messageDelegate: MutableState<String>, s: String) { messageDelegate.value = s }

/**
 * A null value shows the "—" placeholder. Otherwise `en` picks the money format.
 */
internal fun privateTripRecordsMoney(en: Boolean, value: Double?): String =
    value?.let { NumericInputFormatsR335.money(it, en) } ?: "—"

private fun openSingleChosen(onOpen: (PrivateTripQuote, Boolean) -> Unit, chosen: List<PrivateTripQuote>) {
    // single() throws unless exactly one quote is chosen, so callers must allow this only for a
    // one-item selection. The flag passed here is false.
    onOpen(chosen.single(), false)
}

private fun printChosen(
    thisColumn: ColumnScope,
    onPrint: (List<PrivateTripQuote>, Map<String, Any>, Map<String, Any>) -> Unit,
    chosen: List<PrivateTripQuote>,
    relevant: Map<String, Any>,
    kind: MutableState<String>,
    message: MutableState<String>
) {
    // The second map is always empty, and the third carries `relevant` only when the kind is
    // "receipt". Any failure from onPrint is caught and shown as a message rather than thrown.
    runCatching { onPrint(chosen, emptyMap(), if (getKind(kind) == "receipt") relevant else emptyMap()) }
        .onFailure { setMessage(message, "Não foi possível abrir a impressão.") }
}

private fun openSingleChosenAlt(
    onOpen: (PrivateTripQuote, Boolean) -> Unit,
    chosen: List<PrivateTripQuote>
) {
    // Same one-item rule as openSingleChosen, but this passes true as the flag.
    onOpen(chosen.single(), true)
}
