/*
 * Lets the user set a profit goal for a month, quarter or year and projects the revenue, workdays,
 * hours and km needed to reach it, using the guided cost draft. State is loaded from
 * GoalPlanningStoreR335 and re-created when settings.owner changes. Typed amounts live in the
 * cached map, keyed by period key, until saved. When a key has no typed entry, the stored JSON
 * supplies the amount. save() validates the current month and amount, then writes through the
 * store and replaces stored with the JSON it returns.
 */
package br.com.calvizo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Save
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import java.time.YearMonth

import org.json.JSONObject

@Composable
fun GoalPlanningPanelR335(settings: RefinementSettings, draft: GuidedCostDraft, onBack: (() -> Unit)? = null) {
    val en = LocalAppLanguage.current == "en"
    fun t(pt: String, other: String) = if (en) other else pt
    // A load that throws becomes an empty JSONObject, so the period falls back to MONTH, the month
    // to draft.month, and no amounts are cached.
    val saved = remember(settings.owner) { runCatching { GoalPlanningStoreR335.load(settings) }.getOrElse { JSONObject() } }
    var stored by remember(settings.owner) { mutableStateOf(saved) }
    val first = remember { FocusRequester() }
    var periodName by rememberSaveable(settings.owner) { mutableStateOf(saved.optString("period", GoalPeriodR335.MONTH.name)) }
    // periodName is kept as saveable text, and a name that is not a GoalPeriodR335 constant falls
    // back to MONTH.
    val period = runCatching { GoalPeriodR335.valueOf(periodName) }.getOrDefault(GoalPeriodR335.MONTH)
    var anchorText by rememberSaveable(settings.owner) { mutableStateOf(saved.optString("anchor", draft.month)) }
    // anchor is null when the text fails YearMonth.parse or validMonth rejects it; for example
    // "2024-13" fails the parse, and a partly typed "2024-1" does too.
    val anchor = runCatching { YearMonth.parse(anchorText).takeIf { DriverCostBreakdownRules.validMonth(anchorText) } }.getOrNull()
    // Seeds the editable map from the saved "values" object, copying each entry as a string under
    // its own key.
    val cached = remember(settings.owner) {
        mutableStateMapOf<String, String>().apply {
            val values = saved.optJSONObject("values") ?: JSONObject()
            val keys = values.keys(); while (keys.hasNext()) { val item = keys.next(); put(item, values.optString(item)) }
        }
    }
    val currentKey = anchor?.let { GoalPlanningRulesR335.key(it, period) }
    // A cached entry wins even when it holds an empty string, because containsKey is checked
    // rather than the value. The stored record is read only for keys never typed. anchor!! is
    // reached only when currentKey is non-null, and currentKey is computed only from a parsed
    // anchor.
    val amount = currentKey?.let { if (cached.containsKey(it)) cached.getValue(it) else GoalPlanningRecordsR335.amount(stored, period, anchor!!) }.orEmpty()
    var message by remember(settings.owner) { mutableStateOf("") }
    var amountError by remember { mutableStateOf<String?>(null) }
    // This is a counter rather than a flag, so every failed save passes a new focusRequest value
    // to the amount field, even after an earlier request.
    var amountFocus by remember { mutableIntStateOf(0) }
    val target = DriverCostBreakdownRules.number(amount)
    // Recomputed only when draft, period, anchorText or the parsed target change. The draft is
    // copied with the anchor month so the calculation uses that calendar. A missing target or
    // month leaves result null.
    val result = remember(draft, period, anchorText, target) { if (target != null && anchor != null) GoalPlanningRulesR335.calculate(draft.copy(month = anchorText), period, target) else null }

    fun save() {
        // Re-reads periodName and anchorText when save runs, instead of using the values from the
        // last composition, because save is also invoked from the shortcut action.
        val period = runCatching { GoalPeriodR335.valueOf(periodName) }.getOrDefault(GoalPeriodR335.MONTH)
        val anchor = runCatching { YearMonth.parse(anchorText).takeIf { DriverCostBreakdownRules.validMonth(anchorText) } }.getOrNull()
        val value = anchor?.let { month -> val item = GoalPlanningRulesR335.key(month, period); if (cached.containsKey(item)) cached.getValue(item) else GoalPlanningRecordsR335.amount(stored, period, month) }.orEmpty()
        // The month is checked before the amount. A bad month only sets the message and focuses
        // the month field, so no amount error is raised at the same time.
        if (anchor == null) { message = t("Confira o m\u00eas de refer\u00eancia.", "Check the reference month."); first.requestFocus(); return }
        val parsed = DriverCostBreakdownRules.number(value)
        // An empty or unparsable amount is rejected, while "0" passes, as the prompt says.
        // amountFocus is bumped to move focus to the field.
        if (parsed == null) { amountError = t("Informe a meta ou zero.", "Enter the goal or zero."); amountFocus += 1; return }
        // If the store throws, stored keeps its old JSON and only the failure message is shown. On
        // success, later fallbacks read the newly saved record.
        message = runCatching { stored = GoalPlanningStoreR335.save(settings, period, anchor, value); t("Meta salva at\u00e9 voc\u00ea alterar.", "Goal saved until you change it.") }.getOrElse { t("N\u00e3o foi poss\u00edvel salvar. Confira sua conta e tente novamente.", "Unable to save. Check your account and try again.") }
    }

    // Switching period clears the message and error but leaves cached alone, so amounts typed for
    // another period's key return when it is selected again.
    SettingsChoice(t("Per\u00edodo da meta", "Goal period"), listOf("MONTH" to t("Mensal", "Monthly"), "QUARTER" to t("Trimestral", "Quarterly"), "YEAR" to t("Anual", "Yearly")), period.name, onSelect = { periodName = it; message = ""; amountError = null })
    RefinedCard {
        GoalPlanningInputs(anchor, first, anchorText, { anchorText = it }, messageSetter = { message = it }, amount, currentKey, cached, en, amountError, { amountError = it }, amountFocus, ::save)
    }
    if (result != null) {
        RefinedCard {
            Text("${result.start} \u2014 ${result.end}", style = MaterialTheme.typography.titleMedium)
            RefinedResult(t("Meta de lucro", "Profit goal"), DisplayAmounts.money(result.target))
            RefinedResult(t("Dias trabalhados previstos", "Planned workdays"), result.days.toString())
            RefinedResult(t("Horas previstas", "Planned hours"), "${NumericInputFormatsR335.hourDisplay(result.hours)} Hr")
            RefinedResult(t("Km previstos", "Planned km"), "${NumericInputFormatsR335.decimal(result.km, en)} km")
            RefinedResult(t("Gastos estimados do per\u00edodo", "Estimated period costs"), DisplayAmounts.money(result.costs))
            RefinedResult(t("Faturamento necess\u00e1rio \u00b7 meta + gastos", "Required revenue \u00b7 goal + costs"), DisplayAmounts.money(result.revenue))
        }
        RefinedCard {
            // Each row pairs a money value with km scaled the same way. The weekly km is km / days
            // * workdaysPerWeek, so 3000 km over 20 days with 5 workdays gives 750 km.
            listOf(Triple(t("Mensal \u00b7 m\u00e9dia do per\u00edodo", "Monthly \u00b7 period average"), result.perMonth, result.km / result.months), Triple(t("Semana de trabalho configurada", "Configured workweek"), result.perWeek, result.km / result.days * result.workdaysPerWeek), Triple(t("Por dia trabalhado", "Per workday"), result.perDay, result.km / result.days), Triple(t("Por hora trabalhada", "Per work hour"), result.perHour, result.km / result.hours)).forEach { (label, value, km) ->
                CompactLabelR349(label, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
                GoalPeriodValuesR349(DisplayAmounts.money(value), "${NumericInputFormatsR335.decimal(km, en)} km")
            }
            RefinedResult(t("Faturamento necess\u00e1rio por km", "Required revenue per km"), DisplayAmounts.money(result.perKm))
            Text(t("Base: dias da semana, km, horas e gastos informados em Calcular com meus gastos. Cada m\u00eas usa seu calend\u00e1rio real; o rascunho pode diferir do custo confirmado. Proje\u00e7\u00f5es n\u00e3o s\u00e3o receita recebida nem garantia de faturamento.", "Based on the weekdays, km, hours and expenses entered in Calculate from my expenses. Each month uses its actual calendar; the draft may differ from confirmed cost. Projections are not received income or a revenue guarantee."), style = MaterialTheme.typography.bodySmall)
        }
    } else Text(t("Para compor a meta, informe o valor e complete os gastos e a jornada em Calcular com meus gastos. O custo j\u00e1 confirmado permanece inalterado.", "To calculate the goal, enter a target and complete expenses and schedule in Calculate from my expenses. Previously confirmed cost remains unchanged."))
    if (message.isNotBlank()) Text(message)
    // The results shortcut is added only when onBack is supplied. Save is always present.
    val actions = buildList { add(PageShortcutActionR361("save", t("Salvar meta", "Save goal"), Icons.Outlined.Save, onClick = ::save)); onBack?.let { add(PageShortcutActionR361("results", t("Ver resultado", "View results"), Icons.Outlined.Assessment, onClick = it)) } }
    // The scope key is per owner, and the shortcuts are shown only while DriverHistoryStore
    // reports the owner unchanged.
    PageShortcutR361(actions, t("Atalhos da meta", "Goal shortcuts"), scopeKey = "goal:${settings.owner}", visible = DriverHistoryStore.ownerUnchanged(settings.owner))
}

/**
 * The goal's reference month and amount. An amount is kept per period key in cached until it is
 * saved; without a valid month there is no key and the amount cannot be typed.
 */
@Composable
private fun GoalPlanningInputs(
    anchor: YearMonth?,
    first: FocusRequester,
    anchorText: String,
    onAnchorText: (String) -> Unit,
    messageSetter: (String) -> Unit,
    amount: String,
    currentKey: String?,
    cached: SnapshotStateMap<String, String>,
    en: Boolean,
    amountError: String?,
    onAmountError: (String?) -> Unit,
    amountFocus: Int,
    save: () -> Unit
) {
    // Input is cut to 7 characters, the length of YYYY-MM, and any edit clears the save message.
    OutlinedTextField(
        anchorText,
        { onAnchorText(it.take(7)); messageSetter("") },
        Modifier.fillMaxWidth().focusRequester(first),
        label = { Text(if (en) "Reference month (YYYY-MM)" else "M\u00eas de refer\u00eancia (AAAA-MM)") },
        isError = anchor == null,
        singleLine = true
    )
    // Each edit writes the raw text under the current key, then clears the amount error and
    // message. Validation happens only in save.
    if (currentKey != null) RefinedDecimal(
        if (en) "Profit goal · BRL" else "Meta de lucro · R$",
        amount,
        { value -> cached[currentKey] = value; onAmountError(null); messageSetter("") },
        CriteriaHelp.text("goal"),
        50.0,
        format = RefinedNumberFormat.MONEY,
        error = amountError,
        focusRequest = amountFocus
    )
    // Runs the same save as the shortcut, so both paths show the same messages and focus changes.
    DriveMaxButton(save, Modifier.fillMaxWidth()) { Text(if (en) "Save goal" else "Salvar meta") }
}
