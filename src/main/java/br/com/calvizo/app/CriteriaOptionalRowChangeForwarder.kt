/*
 * Adapts five pieces of editor state into a (String, String) -> Unit function, so an optional
 * criterion row can report edits without knowing that state.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class CriteriaOptionalRowChangeForwarder (
    private val fields: SnapshotStateMap<String, String>,
    private val edited: SnapshotStateMap<String, Boolean>,
    private val errorState: MutableState<String>,
    private val errorFieldState: MutableState<String>,
    private val statusState: MutableState<String>
) : (String, String) -> Unit {

    /**
     * Each edit is passed straight to change with the captured maps and holders.
     */
    override fun invoke(key: String, value: String) {
        change(fields, edited, errorState, errorFieldState, statusState, key, value)
    }
}
