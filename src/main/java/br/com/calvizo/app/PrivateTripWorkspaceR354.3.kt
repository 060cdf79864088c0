package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import java.util.UUID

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
    activeId.value = q?.id ?: UUID.randomUUID().toString()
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
    // The id check makes a late call for a draft that is no longer active return false without
    // touching the current draft.
    if (expectedId != activeId.value || !runCatching { ownerGuard() }.getOrDefault(false)) return false
    // Saved state for the finished draft is dropped before its id is replaced.
    savedForms.removeState(expectedId)
    // A fresh random id gives the next draft its own saved-state key.
    activeId.value = UUID.randomUUID().toString()
    startReceipts.value = false; showForm.value = true; localRevision.intValue += 1
    return true
}

/**
 * Reading the state's value at call time returns the latest lambda, not one captured earlier.
 */
private fun presentationChanged(presentationChanged: State<suspend () -> Unit>): suspend () -> Unit =
    presentationChanged.value

private fun openNewDraft(
    activeId: MutableState<String>,
    startReceipts: MutableState<Boolean>,
    showForm: MutableState<Boolean>,
) {
    open(activeId, startReceipts, showForm, null)
}
