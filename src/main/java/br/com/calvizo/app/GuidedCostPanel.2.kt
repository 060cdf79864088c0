package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun readPage(page: MutableState<String>): String = page.value

private fun writePage(page: MutableState<String>, s: String) { page.value = s }

// Accessors for the state holders of the guided cost form.
internal fun readDraft(draft: MutableState<GuidedCostDraft>): GuidedCostDraft = draft.value

private fun writeDraft(draft: MutableState<GuidedCostDraft>, value: GuidedCostDraft) { draft.value = value }

private fun writeStatus(status: MutableState<String>, s: String) { status.value = s }

private fun readApply(applied: MutableState<Boolean>): Boolean = applied.value

private fun writeApply(applied: MutableState<Boolean>, z: Boolean) { applied.value = z }

private fun readHelp(helpText: MutableState<String>): String = helpText.value

private fun writeHelp(helpText: MutableState<String>, s: String) { helpText.value = s }

private fun readStatus(status: MutableState<String>): String = status.value

private fun readFixedPage(fixedPage: MutableIntState): Int = fixedPage.intValue

private fun writeFixedPage(fixedPage: MutableIntState, i: Int) { fixedPage.intValue = i }

private fun readMaintenancePage(maintenancePage: MutableIntState): Int = maintenancePage.intValue

internal fun writeMaintenancePage(maintenancePage: MutableIntState, i: Int) { maintenancePage.intValue = i }

private fun readGoalTab(goalTab: MutableIntState): Int = goalTab.intValue

private fun writeGoalTab(goalTab: MutableIntState, i: Int) { goalTab.intValue = i }

private fun readIssues(issues: MutableState<List<GuidedCostValidationR335.Issue>>): List<GuidedCostValidationR335.Issue> = issues.value

private fun writeIssues(issues: MutableState<List<GuidedCostValidationR335.Issue>>, list: List<GuidedCostValidationR335.Issue>) { issues.value = list }

private fun readFocusRevision(focusRevision: MutableIntState): Int = focusRevision.intValue

private fun writeFocusRevision(focusRevision: MutableIntState, i: Int) { focusRevision.intValue = i }

private fun readPeriod(period: MutableState<String>): String = period.value

private fun writePeriod(period: MutableState<String>, s: String) { period.value = s }

internal fun update(
        settings: RefinementSettings,
        en: Boolean,
        status: MutableState<String>,
        draft: MutableState<GuidedCostDraft>,
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        value: GuidedCostDraft,
) {
        // The account check runs before anything is written, so a draft from a different owner is
        // never shown or saved, and issues stay as they were.
        if (!DriverHistoryStore.ownerUnchanged(settings.owner)) {
                writeStatus(status, pick(en, "Sua conta mudou. Reabra a tela.", "Your account changed. Reopen this screen."))
                return
        }
        // The draft is written to state before saving, so the typed value stays on screen even if
        // the save fails. A failure only sets the status message.
        writeDraft(draft, value)
        writeStatus(status, "")
        writeIssues(issues, emptyList())
        val saved = runCatching { GuidedCostStore.save(settings, value) }
        if (saved.isFailure) {
                writeStatus(status, pick(en, "Não foi possível salvar o rascunho.", "Unable to save draft."))
        }
}

/**
 * Returns true when the stage has no issues. If a maintenance key has no number after its first
 * dot, the maintenance page is left unchanged.
 */
private fun checkStage(
        draft: MutableState<GuidedCostDraft>,
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        focusRevision: MutableIntState,
        en: Boolean,
        status: MutableState<String>,
        maintenancePage: MutableIntState,
        stage: String,
): Boolean {
        writeIssues(issues, GuidedCostValidationR335.issues(readDraft(draft), stage))
        if (readIssues(issues).isNotEmpty()) {
                // Raising the revision changes resetRevision for the first flagged field only,
                // through focusFor.
                writeFocusRevision(focusRevision, readFocusRevision(focusRevision) + 1)
                writeStatus(status, pick(en, "Confira o campo indicado antes de continuar.", "Check the indicated field before continuing."))
                // Maintenance keys carry their page index after the first dot.
                if (stage == "maint") readIssues(issues).first().key.split('.').getOrNull(1)?.toIntOrNull()?.let { page -> writeMaintenancePage(maintenancePage, page) }
        } else {
                writeStatus(status, "")
        }
        return readIssues(issues).isEmpty()
}

/**
 * Returns the message of the first issue matching key, in English when en is set and Portuguese
 * otherwise, or null if there is none.
 */
internal fun errorText(
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        en: Boolean,
        key: String,
): String? {
        val issue = (readIssues(issues).firstOrNull { it.key == key }
        )
        if (issue?.let { item -> if (en) item.en else item.pt } == null) {
                return null
        } else {
                return (issue?.let { item -> if (en) item.en else item.pt } )
        }
}

/**
 * Only the field of the first issue gets a nonzero revision. Every other field gets 0, so raising
 * the revision refocuses just that one field.
 */
internal fun focusFor(
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        focusRevision: MutableIntState,
        key: String,
): Int = if ((readIssues(issues).firstOrNull()?.key != key)) 0 else readFocusRevision(focusRevision)

@Composable
private fun field(
        settings: RefinementSettings,
        en: Boolean,
        draft: MutableState<GuidedCostDraft>,
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        status: MutableState<String>,
        focusRevision: MutableIntState,
        key: String,
        label: String,
        helpKey: String = key,
        step: Double = 1.0,
) {
        val currentDraft = readDraft(draft)
        val current = currentDraft.values[key].orEmpty()
        // Maps field keys to help topics. Any key not listed is used as its own topic.
        val helpTopic = when (helpKey) {
                "fuelPrice" -> "fuel"
                "tires" -> "tires"
                "kmDay" -> "km"
                else -> helpKey
        }
        // If the owner check stops update, issues are left as they were, so the filter still
        // clears this field's own error once it is edited.
        RefinedDecimal(
                        label =label,
                        valueText =current,
                        onValueText ={ next -> update(settings, en, status, draft, issues, readDraft(draft).copy(values = readDraft(draft).values + (key to next))); writeIssues(issues, readIssues(issues).filter { it.key != key }) },
                        help =CriteriaHelp.text(helpTopic),
                        decimalStep =step,
                        empty =key in CostBlankDefaults.guidedKeys,
                        maximum =if (key in setOf("share", "hybridShare", "ipvaPercent", "depreciationPercent", "consumption")) 100.0 else null,
                        format =when (key) { "hoursDay", "drivingHours" -> RefinedNumberFormat.HOURS; else -> null },
                        supportingError =errorText(issues, en, key),
                        resetRevision =focusFor(issues, focusRevision, key),
                        enabled =true,
        )
}

private fun showResult(
        draft: MutableState<GuidedCostDraft>,
        issues: MutableState<List<GuidedCostValidationR335.Issue>>,
        status: MutableState<String>,
        page: MutableState<String>,
        fixedPage: MutableIntState,
        goalTab: MutableIntState,
        focusRevision: MutableIntState,
        en: Boolean,
        maintenancePage: MutableIntState,
) {
        // The list order decides which page opens. Only the first stage with issues is shown and
        // checked. For example, "fixed2" opens page "fixed" with fixedPage 2, and "hours" opens
        // "goals" with goal tab 1.
        listOf("fixed0", "fixed1", "fixed2", "maint", "tires", "fuel", "distance", "hours")
                .firstOrNull { GuidedCostValidationR335.issues(readDraft(draft), it).isNotEmpty() }
                ?.let { stage -> writePage(page, if (stage.startsWith("fixed")) "fixed" else if (stage in setOf("distance", "hours")) "goals" else stage); if (stage.startsWith("fixed")) writeFixedPage(fixedPage, stage.last().digitToInt()); if (stage in setOf("distance", "hours")) writeGoalTab(goalTab, if (stage == "distance") 0 else 1); checkStage(draft, issues, focusRevision, en, status, maintenancePage, stage) }
                ?: run { writeIssues(issues, emptyList()); writeStatus(status, ""); writePage(page, "result") }
}
