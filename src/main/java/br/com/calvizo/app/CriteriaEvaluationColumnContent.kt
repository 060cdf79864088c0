/*
 * Emits one CriterionRowR362 per optional id, in list order, with a faint divider between
 * neighbouring rows. Each row reads the criteria held in preview and the shared error and editor
 * states. Each row also gets three remembered callbacks: toggling goes to toggle with the draft,
 * tapping edit opens or closes that row's editor, and value edits go through
 * CriteriaOptionalRowChangeForwarder into change.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

internal class CriteriaEvaluationColumnContent (
    private val optionalIds: List<String>,
    private val preview: Ref.ObjectRef<RefinedCriteria>,
    private val fields: SnapshotStateMap<String, String>,
    private val enabled: Boolean,
    private val draftState: MutableState<RefinedCriteria>,
    private val errorState: MutableState<String>,
    private val errorFieldState: MutableState<String>,
    private val editorState: MutableState<String?>,
    private val edited: SnapshotStateMap<String, Boolean>,
    private val statusState: MutableState<String>
) {

    /**
     * The column scope is received but not used, so rows are emitted into whatever column calls
     * this.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // An empty id list draws no rows and no dividers.
        for ((index, id) in optionalIds.withIndex()) {
            // Only the row whose id equals errorFieldState is marked invalid, yet every row
            // receives the same error text.
            CriterionRowR362(
                id = id,
                criteria = preview.element,
                fields = fields,
                enabled = enabled,
                // A row is open in its own editor, or in the shared "minimum" editor unless it is the rating row
                active = editorState.value == id || editorState.value == "minimum" && id != "rating",
                invalid = errorFieldState.value == id,
                error = errorState.value,
                onToggle = remember(draftState, errorState, errorFieldState, id) {
                    { active: Boolean -> toggle(draftState, statusState, errorState, errorFieldState, id, active) }
                },
                onEdit = remember(editorState, id) {
                    { editorState.value = if (editorState.value == id) null else id }
                },
                onChange = remember(fields, edited, errorState, errorFieldState) {
                    // Kept across recompositions until one of its remember keys changes.
                    CriteriaOptionalRowChangeForwarder(fields, edited, errorState, errorFieldState, statusState)
                }
            )
            // Dividers go only between rows. For three ids, lastIndex is 2, so dividers follow
            // indices 0 and 1.
            if (index < optionalIds.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 13.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                )
            }
        }
    }
}
