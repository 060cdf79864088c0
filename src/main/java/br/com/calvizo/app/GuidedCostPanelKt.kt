package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun ResultLine(label: String, value: Double?, suffix: String = "", automatic: Boolean = true) {
    // A missing value shows a dash and is never marked automatic, even when automatic is true.
    RefinedResult(label, value?.let { DisplayAmounts.money(it) + suffix } ?: "—", automatic && value != null)
}

@Composable
private fun IncompleteDataMessage(en: Boolean, draft: MutableState<GuidedCostDraft>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(t(en, "Complete os dados", "Complete details"), Modifier.weight(1f))
        RefinedHelp(
            t(en, "Dados que faltam", "Missing details"),
            GuidedCostGuidance.message(draft.value, en)
        )
    }
}

/**
 * Clearing status and issues keeps messages from the page being left off the new page.
 */
private fun next(page: MutableState<String>, status: MutableState<String>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, id: String) {
    page.value = id
    status.value = ""
    issues.value = emptyList()
}

// From the fuel page, back always returns to tires; elsewhere the navigation rules decide.
private fun backNavigate(initialPage: String, page: MutableState<String>, fixedPage: MutableIntState, status: MutableState<String>, issues: MutableState<List<GuidedCostValidationR335.Issue>>): Boolean {
    val step = if (page.value == "fuel") GuidedCostNavigationRules.Step("tires") else GuidedCostNavigationRules.back(page.value, fixedPage.value, initialPage)
    // Returns false without touching any state when the rules give no earlier step.
    return step?.also {
        fixedPage.value = it.fixedPage
        next(page, status, issues, it.page)
    } != null
}

// Moving forward validates every step in between and stops at the first one that fails.
private fun moveFixedPage(target: Int, fixedPage: MutableIntState, draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState) {
    if (target > fixedPage.value) {
        // Example: moving from 0 to 2 checks fixed0 then fixed1. If fixed1 fails, fixedPage stays
        // at 1.
        for (step in fixedPage.value until target) {
            if (!check(draft, issues, focusRevision, en, status, maintenancePage, "fixed$step")) {
                fixedPage.value = step
                return
            }
            fixedPage.value = step + 1
        }
    } else {
        // Moving backward, or staying on the same page, skips validation and drops any shown
        // issues.
        fixedPage.value = target
        issues.value = emptyList()
    }
}

private fun advanceFixedPage(fixedPage: MutableIntState, draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, page: MutableState<String>) {
    if (!check(draft, issues, focusRevision, en, status, maintenancePage, "fixed${fixedPage.value}")) return
    // Fixed pages run 0 to 2. Passing page 2 leaves fixedPage at 2 and goes on to maintenance.
    if (fixedPage.value < 2) fixedPage.value += 1 else next(page, status, issues, "maint")
}

private fun maintenanceDone(draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, page: MutableState<String>) {
    // The flow runs maint, then tires, fuel and goals. Each step only advances when its own check
    // passes.
    if (check(draft, issues, focusRevision, en, status, maintenancePage, "maint")) next(page, status, issues, "tires")
}

private fun tiresDone(draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, page: MutableState<String>) {
    if (check(draft, issues, focusRevision, en, status, maintenancePage, "tires")) next(page, status, issues, "fuel")
}

private fun fuelDone(draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, page: MutableState<String>) {
    if (check(draft, issues, focusRevision, en, status, maintenancePage, "fuel")) next(page, status, issues, "goals")
}

private fun distanceGoal(draft: MutableState<GuidedCostDraft>, issues: MutableState<List<GuidedCostValidationR335.Issue>>, focusRevision: MutableIntState, en: Boolean, status: MutableState<String>, maintenancePage: MutableIntState, goalTab: MutableIntState) {
    // Passing the distance check only switches the goal tab. It does not change the page or clear
    // status.
    if (check(draft, issues, focusRevision, en, status, maintenancePage, "distance")) goalTab.intValue = 1
}
