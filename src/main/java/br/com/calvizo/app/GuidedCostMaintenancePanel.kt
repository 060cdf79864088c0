/*
 * Renders the scheduled-maintenance part of a guided cost form inside a caller's column: a switch
 * for having no maintenance cost, an editor for the single entry at index, and an add button.
 * Every edit builds a new copy of the shared draft and passes it to update together with settings,
 * language, status and issues, so the panel never assigns draft.value itself. The visible page is
 * held in maintenancePage, which the previous, next and add actions move. Validation issues are
 * matched to fields by path keys of the form maintenance.index.field.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The draft, issues, page, status and focus holders belong to the caller; the panel keeps no state
 * of its own and acts only through them.
 */
internal class GuidedCostMaintenancePanel(
    private val settings: RefinementSettings,
    private val en: Boolean,
    private val draft: MutableState<GuidedCostDraft>,
    private val issues: MutableState<List<GuidedCostValidationR335.Issue>>,
    private val index: Int,
    private val maintenancePage: MutableIntState,
    private val status: MutableState<String>,
    private val focusRevision: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val s = pick(en, "Sem custo de revisões", "No scheduled maintenance cost")
        val noMaintenance = draft.value.noMaintenance
        // Keyed on the state holders rather than their values, so the lambda survives
        // recompositions and still reads the current draft.value when clicked; switching on only
        // sets the flag and keeps the entries.
        val onToggle = remember(settings, en, draft, issues) {
            { it: Boolean ->
                update(settings, en, status, draft, issues, draft.value.copy(noMaintenance = it))
            }
        }
        RefinedToggle(s, noMaintenance, onToggle)
        // The editor appears only when there is at least one entry and the flag is off; entries
        // hidden by the flag stay in the draft.
        if (!draft.value.maintenance.isEmpty() && !draft.value.noMaintenance) {
            // index must lie within 0..lastIndex here, because get throws otherwise.
            val item = draft.value.maintenance.get(index)
            val name = item.name
            val modifier = Modifier.fillMaxWidth()
            // Names are cut to 80 characters before storing, and mapIndexed copies every other
            // entry through unchanged.
            val onNameChange = remember(settings, en, draft, issues, index) {
                { name: String ->
                    update(
                        settings, en, status, draft, issues,
                        draft.value.copy(maintenance = draft.value.maintenance.mapIndexed { i, m ->
                            if (i == index) m.copy(name = name.take(80)) else m
                        }),
                    )
                }
            }
            OutlinedTextField(
                name, onNameChange, modifier,
                label = { Text(pick(en, "Nome da revisão", "Maintenance name")) },
                singleLine = true,
            )
            val s2 = pick(en, "Custo · R$", "Cost · BRL")
            val amount = item.amount
            // The amount is stored as the raw typed text, not as a parsed number.
            val onAmountChange = remember(settings, en, draft, issues, index) {
                { v: String ->
                    update(
                        settings, en, status, draft, issues,
                        draft.value.copy(maintenance = draft.value.maintenance.mapIndexed { i, m ->
                            if (i == index) m.copy(amount = v) else m
                        }),
                    )
                }
            }
            // Error text and focus are looked up by path key; for the third entry the key is
            // maintenance.2.amount.
            RefinedDecimal(
                s2, amount, onAmountChange, CriteriaHelp.text("preventive"), 1.0, true,
                error = errorText(issues, en, "maintenance.$index.amount"),
                focusRequest = focusFor(issues, focusRevision, "maintenance.$index.amount"),
                simple = true,
            )
            val s3 = pick(en, "Intervalo · km", "Interval · km")
            val interval = item.interval
            // The interval is also kept as raw text and has its own issue key,
            // maintenance.index.interval.
            val onIntervalChange = remember(settings, en, draft, issues, index) {
                { v: String ->
                    update(
                        settings, en, status, draft, issues,
                        draft.value.copy(maintenance = draft.value.maintenance.mapIndexed { i, m ->
                            if (i == index) m.copy(interval = v) else m
                        }),
                    )
                }
            }
            RefinedDecimal(
                s3, interval, onIntervalChange, CriteriaHelp.text("preventiveKm"), 100.0,
                error = errorText(issues, en, "maintenance.$index.interval"),
                focusRequest = focusFor(issues, focusRevision, "maintenance.$index.interval"),
                simple = true,
            )
            // Clamping keeps the page at 0 or above; at index 0 the page stays 0, and the button
            // is disabled there anyway.
            val onPrev = remember(maintenancePage, index) {
                { maintenancePage.intValue = (index - 1).coerceAtLeast(0) }
            }
            // Clamped to lastIndex: with 3 entries and index 2, next leaves the page on 2.
            val onNext = remember(maintenancePage, index, draft) {
                {
                    maintenancePage.intValue =
                        (index + 1).coerceAtMost(draft.value.maintenance.lastIndex)
                }
            }
            // Drops only the entry at index through update; the page counter is left as it was.
            val onRemove = remember(settings, en, draft, issues, index) {
                {
                    update(
                        settings, en, status, draft, issues,
                        draft.value.copy(maintenance = draft.value.maintenance.filterIndexed { i, _ ->
                            i != index
                        }),
                    )
                }
            }
            Row {
                TextButton(
                    onPrev,
                    enabled = index > 0,
                    content = { Icon(Icons.Outlined.ChevronLeft, pick(en, "Anterior", "Previous")) },
                )
                // Shows a 1-based position, so index 0 of 3 entries reads 1/3.
                Text(
                    text = "${index + 1}/${draft.value.maintenance.size}",
                )
                // Enabled only below the last index, matching the clamp in onNext.
                TextButton(
                    onNext,
                    enabled = index < draft.value.maintenance.lastIndex,
                    content = { Icon(Icons.Outlined.ChevronRight, pick(en, "Próxima", "Next")) },
                )
                TextButton(onRemove) { Text(pick(en, "Remover", "Remove")) }
            }
        }
        // Adding also clears the no-maintenance flag so the appended blank entry can be edited at
        // once; at 20 entries the click does nothing.
        val onAdd = remember(draft, settings, en, issues, maintenancePage) {
            {
                // At most 20 maintenance entries
                if (draft.value.maintenance.size < 20) {
                    update(
                        settings, en, status, draft, issues,
                        draft.value.copy(
                            maintenance = draft.value.maintenance + GuidedMaintenance(),
                            noMaintenance = false,
                        ),
                    )
                    // Read after update, so the page lands on the appended entry when
                    // that update has stored the new draft. Going from 3 to 4 entries gives page
                    // 3.
                    maintenancePage.intValue = draft.value.maintenance.lastIndex
                }
            }
        }
        // The add button is shown in every state, including when the switch is on or the list is
        // empty.
        DriveMaxOutlinedButton(onAdd, Modifier.fillMaxWidth()) { Text(pick(en, "Adicionar revisão", "Add maintenance")) }
    }
}
