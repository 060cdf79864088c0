/*
 * Lays out a decimal input: an editor plus decrease, increase and editing-toggle controls, or the
 * editor alone when simple is true. The layout depends on the box's measured width and the font
 * scale: it is either a column with the controls in a right-aligned row under the editor, or a
 * single row with the editor between the controls. The editor and both step controls receive the
 * same value, format, onChange callback and shared buffer and cents states, so they all act on one
 * piece of input state.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Holds everything the layout needs, so invoke takes no arguments and just forwards these values
 * to the child composables.
 */
internal class RefinedDecimalBoxContent(
    private val simple: Boolean,
    private val fieldDensity: Density,
    private val value: String,
    private val effectiveFormat: RefinedNumberFormat,
    private val english: Boolean,
    private val fieldError: String?,
    private val requester: FocusRequester,
    private val bring: BringIntoViewRequester,
    private val onChange: (String) -> Unit,
    private val fieldFocused: MutableState<Boolean>,
    private val buffer: MutableState<String>,
    private val edit: MutableState<Boolean>,
    private val cents: MutableState<Boolean>,
    private val step: Double,
) {
    /**
     * As an extension on BoxWithConstraintsScope, this must run inside a BoxWithConstraints
     * content block, which supplies the maxWidth read below.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Put the step buttons in a row below the editor when the available width and font scale call for it.
        val stacked = !simple && UiPresentationR349.stackFieldControls(maxWidth.value, fieldDensity.fontScale)
        if (stacked) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                RefinedDecimalEditor(
                    value,
                    effectiveFormat,
                    english,
                    simple,
                    fieldError,
                    requester,
                    bring,
                    onChange,
                    fieldFocused,
                    buffer,
                    edit,
                    cents,
                    Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    RefinedDecimalDecrease(value, effectiveFormat, onChange, step, cents, buffer, english)
                    RefinedDecimalIncrease(value, effectiveFormat, onChange, step, cents, buffer, english)
                    RefinedDecimalEditing(edit, english)
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!simple) RefinedDecimalDecrease(value, effectiveFormat, onChange, step, cents, buffer, english)
                // Modifier.weight(1f) gives the editor the width left after the controls are
                // measured; in simple mode there are no controls, so it takes the full row.
                RefinedDecimalEditor(
                    value,
                    effectiveFormat,
                    english,
                    simple,
                    fieldError,
                    requester,
                    bring,
                    onChange,
                    fieldFocused,
                    buffer,
                    edit,
                    cents,
                    Modifier.weight(1f),
                )
                if (!simple) {
                    RefinedDecimalIncrease(value, effectiveFormat, onChange, step, cents, buffer, english)
                    RefinedDecimalEditing(edit, english)
                }
            }
        }
    }
}
