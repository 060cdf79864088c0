/*
 * Renders one cost screen whose current sub-view is a string in saved state, switching between an
 * overview menu, manual entry, a guided calculation, a review of a legacy record and several
 * result views. Every move between sub-views goes through open, which increments a revision
 * counter. The stored rate, source stamp, calculation and legacy flag are remembered under that
 * counter, so they are read again after each move or confirmation. Every confirmed cost passes
 * through apply, which stores it before calling onApplied. A native back handler unwinds the
 * confirm dialog first, then the result sub-views, then returns to initialPage.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Interface única de custo. Cadastro anterior, composição confirmada, metas e
 * período operam como filtros/visualizações sobre o seguinte contrato:
 * um estado de uso, um custo por km, uma meta e um cálculo determinístico.
 */
@Composable
fun UnifiedCostPanel(
    settings: RefinementSettings,
    initialPage: String = "overview",
    onNavigate: (String) -> Unit,
    onApplied: (Double?) -> Boolean
) {
    val english = LocalAppLanguage.current == "en"
    val collapseContainingMenu = LocalMenuCollapseRegistry.current
    // Picks the English text only when the app language is exactly "en"; every other language gets
    // the Portuguese text.
    fun tx(portuguese: String, englishText: String): String = if (english) englishText else portuguese
    // Keyed on owner and initialPage, so a different account or entry page resets the view to
    // initialPage; otherwise the chosen view survives recreation.
    var view by rememberSaveable(settings.owner, initialPage) { mutableStateOf(initialPage) }
    // Not saved, only remembered; each increment changes the key of the four remembered store
    // reads below and forces them to be read again on the next composition.
    var revision by remember(settings.owner) { mutableIntStateOf(0) }
    // The manual input starts from the owner's stored rate through the Float's string (0.55, not
    // 0.550000011920929), or empty if none, and is kept per owner.
    var manual by rememberSaveable(settings.owner) {
        mutableStateOf(DriverCostSettings.value(settings.prefs, settings.owner)?.toFloat()?.toString().orEmpty())
    }
    // Not keyed on owner, unlike view and manual, so an open confirmation stays open if the owner
    // changes.
    var confirmReplace by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // Saved across recreation and shared by all owners; it defaults to a month projection.
    var period by rememberSaveable { mutableStateOf("month") }
    // These four reads are cached until owner or revision changes, so a write made elsewhere is
    // only seen after something calls open or increments revision.
    val rate = remember(settings.owner, revision) { DriverCostSettings.value(settings.prefs, settings.owner) }
    val provenance = remember(settings.owner, revision) { CostSourceStore.stamp(settings.prefs, settings.owner) }
    val calculation = remember(settings.owner, revision) { CostSourceStore.calculation(settings.prefs, settings.owner) }
    val legacy = remember(settings.owner, revision) { CostSourceStore.hasLegacy(settings) }
    val nativeBack = LocalNativeBackRegistry.current
    // Clears status as well as changing view, so callers that want a message must set status after
    // calling open, as the save handlers below do.
    fun open(next: String) {
        view = next
        status = ""
        revision += 1
    }
    // Returns false without touching state when the store rejects the value; onApplied and the
    // menu collapse run only after a successful store write, and the collapse only when onApplied
    // also returns true.
    fun apply(source: CostSource, value: Double): Boolean {
        if (!CostSourceStore.confirm(settings, source, value)) return false
        revision += 1
        val applied = onApplied(value)
        if (applied) collapseContainingMenu?.collapseAll()
        return applied
    }
    // Returns true when it consumed the back press, checked in order: close the dialog first, send
    // the four result sub-views back to "result", send any other view back to initialPage, and
    // otherwise let the press pass through.
    val back: () -> Boolean = {
        when {
            confirmReplace -> {
                confirmReplace = false
                true
            }
            view in setOf("breakdown", "cash", "period", "target") -> {
                open("result")
                true
            }
            view != initialPage -> {
                open(initialPage)
                true
            }
            else -> false
        }
    }
    // The registration below is not redone when back is rebuilt on each composition; the handler
    // always calls the latest lambda through this state.
    val currentBack by rememberUpdatedState(back)
    // Registers again when the registry, owner or initialPage changes, and calls the returned
    // remover on dispose so that no stale handler stays registered.
    DisposableEffect(nativeBack, settings.owner, initialPage) {
        val remove = nativeBack?.register { currentBack() }
        onDispose { remove?.invoke() }
    }
    // The guided and legacy views get no title here; every other view gets a title chosen from
    // view, and an unmatched view falls back to "My cost".
    if (view !in setOf("guided", "legacy")) RefinedTitle(
        when (view) {
            "breakdown" -> tx("Composição do custo", "Cost breakdown")
            "cash" -> tx("Custo e desembolso", "Cost and cash flow")
            "period" -> tx("Projeções", "Projections")
            "target" -> tx("Minha meta", "My goal")
            "result" -> tx("Resultado e projeções", "Results and projections")
            else -> tx("Meu custo", "My cost")
        }
    )
    RefinedCard {
        // The third argument is true only when a rate exists and it came from the guided or legacy
        // source; a manual rate is shown without it.
        RefinedResult(
            tx("Custo em uso", "Cost in use"),
            rate?.let { "${CostSourceRules.displayRate(it)}/km" } ?: tx("Não informado", "Not entered"),
            rate != null && provenance?.source in setOf(CostSource.GUIDED, CostSource.LEGACY)
        )
        // With no source stamp the message depends on the rate: none means nothing was confirmed,
        // and a rate without a stamp asks the user to choose how to update it.
        Text(
            when (provenance?.source) {
                CostSource.MANUAL -> tx("Custo informado por você.", "Cost entered by you.")
                CostSource.GUIDED -> tx("Calculado com seus gastos.", "Calculated from your expenses.")
                CostSource.LEGACY -> tx("Gastos anteriores confirmados.", "Previous expenses confirmed.")
                else -> if (rate == null) tx("Nenhum custo confirmado.", "No confirmed cost.")
                    else tx("Custo em uso; escolha como atualizá-lo.", "Cost in use; choose how to update it.")
            },
            style = MaterialTheme.typography.bodySmall
        )
        // A guided or legacy source with no stored calculation means the inputs changed after the
        // last confirmation, so this warning is shown.
        if (provenance?.source in setOf(CostSource.GUIDED, CostSource.LEGACY) && calculation == null) Text(
            tx(
                "Há alterações ainda não aplicadas. Revise e confirme para atualizar o cálculo.",
                "Changes have not been applied yet. Review and confirm to update the calculation."
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Without an owner, the screen stops after the summary card, so no sub-view, shortcut or
    // confirm dialog is composed.
    if (settings.owner.isNullOrBlank()) {
        Text(tx("Entre na sua conta para escolher e guardar seu custo.", "Sign in to choose and save your cost."))
        DriveMaxButton(onClick = { onNavigate("conta") }, modifier = Modifier.fillMaxWidth()) {
            Text(tx("Entrar na minha conta", "Sign in"))
        }
        return
    }
    // An unmatched view name falls to the else branch, which handles the result views and the goal
    // view.
    when (view) {
        "guided" -> GuidedCostPanel(
            settings = settings,
            initialPage = "start",
            onLegacy = {},
            onApplied = { false },
            onApplyDraft = { guided, suggested ->
                DriverHistoryStore.ownerUnchanged(settings.owner) &&
                    runCatching { GuidedCostStore.save(settings, guided) }.isSuccess &&
                    apply(CostSource.GUIDED, suggested).also { if (it) { open("result"); status = tx("Custo salvo.", "Cost saved.") } }
            },
            onKnownCost = { open("manual") }
        )
        "legacy" -> if (legacy) DriverCostBreakdownPanel(
            prefs = settings.prefs,
            ownerId = settings.owner,
            savedManualCostPerKm = rate,
            onApplyCostPerKm = { value -> apply(CostSource.LEGACY, value).also { if (it) { open("result"); status = tx("Custo salvo.", "Cost saved.") } } }
        ) else Text(tx("Nenhum cadastro anterior nesta conta.", "No previous record for this account."))
        "manual" -> {
            // Editing clears status so that an earlier save or error message does not stay under
            // new input.
            RefinedCard { ManualCostCardContent(value = manual, onValue = { manual = it; status = "" }, english = english) }
            // The confirm button is enabled only when the typed text parses as a number; the
            // dialog parses it again before saving.
            val valid = DriverCostBreakdownRules.number(manual) != null
            DriveMaxButton(enabled = valid, onClick = { confirmReplace = true }, modifier = Modifier.fillMaxWidth()) { Text(tx("Revisar e usar este custo", "Review and use this cost")) }
        }
        "overview" -> {
            Text(tx("Escolha como informar seu custo.", "Choose how to enter your cost."), style = MaterialTheme.typography.bodySmall)
            RefinedMenu(tx("Informar custo conhecido", "Enter known cost"), Icons.Outlined.Edit) { open("manual") }
            RefinedMenu(tx("Calcular com meus gastos", "Calculate from my expenses"), Icons.Outlined.Calculate) { open("guided") }
            if (legacy) LearnMoreBox("cadastro anterior preservado", "preserved previous record") {
                Text(tx("Se desejar usar seus dados anteriores, revise os valores e confirme.", "To use your previous details, review the amounts and confirm."), style = MaterialTheme.typography.bodySmall)
                DriveMaxOutlinedButton(onClick = { open("legacy") }, modifier = Modifier.fillMaxWidth()) { Text(tx("Revisar cadastro anterior", "Review previous record")) }
            }
            RefinedMenu(tx("Resultado e projeções", "Results and projections"), Icons.Outlined.BarChart) { onNavigate("refined_result") }
            RefinedMenu(tx("Faixas e limites", "Bands and limits"), Icons.Outlined.Tune) { onNavigate("refined_criteria") }
        }
        else -> {
            // The goal panel loads the saved guided draft and falls back to an empty
            // GuidedCostDraft if loading throws; without a stored calculation the other views show
            // a hint whose text depends on whether the current cost is manual.
            if (view == "target") GoalPlanningPanelR335(settings, runCatching { GuidedCostStore.load(settings) }.getOrDefault(GuidedCostDraft())) { open("result") } else if (calculation == null) Text(
                if (provenance?.source == CostSource.MANUAL) tx(
                    "Para detalhar despesas e consumo, use Calcular com meus gastos.",
                    "To break down expenses and consumption, use Calculate from my expenses."
                ) else tx(
                    "Confirme seus gastos em Meu custo para ver o detalhamento.",
                    "Confirm your expenses in My cost to see the breakdown."
                )
            ) else {
                val result = calculation
                when (view) {
                    "breakdown" -> RefinedCard {
                        // Only rows with a positive amount are listed. Two labels have fixed
                        // English text and all other labels go through UiStrings.translate.
                        result.rows.filter { it.second > 0.0 }.forEach { (label, value) ->
                            CostValue(when (label) {
                                "Fixos profissionais" -> tx(label, "Business fixed costs")
                                "Variáveis do mês" -> tx(label, "Monthly variable costs")
                                else -> UiStrings.translate(label, LocalAppLanguage.current)
                            }, value)
                        }
                        CostValue(tx("Custo econômico total / mês", "Total economic cost / month"), result.costs.totalPerMonth)
                        Text(tx("Detalhes do mesmo cálculo confirmado. Não acrescente estes valores novamente ao custo por km.", "Details of the same confirmed calculation. Do not add these amounts to the cost per km again."), style = MaterialTheme.typography.bodySmall)
                    }
                    "period" -> {
                        // A vehicle payment on a schedule removes the 12-month option and makes
                        // the year multiplier NaN, so no annual projection is shown for it.
                        val fixedSchedule = result.costs.vehiclePayment?.source == VehiclePaymentPeriod.SCHEDULE
                        SettingsChoice(
                            label = tx("Período", "Period"),
                            options = buildList {
                                add("day" to tx("Dia trabalhado", "Workday"))
                                // Week is offered only when workdays per week are known.
                                if (result.workdaysPerWeek != null) add("week" to tx("Semana", "Week"))
                                add("month" to tx("Mês", "Month"))
                                if (!fixedSchedule) add("year" to tx("12 meses equivalentes", "12 equivalent months"))
                            },
                            selected = period,
                            onSelect = { period = it }
                        )
                        // Scales monthly figures by workdays. With days 22 and workdaysPerWeek 5,
                        // week gives 5/22 ≈ 0.227, so 4400 km per month becomes 1000 km per week;
                        // day gives 1/22 and year gives 12.
                        val multiplier = when (period) {
                            "day" -> 1.0 / result.days
                            "week" -> (result.workdaysPerWeek ?: 0).toDouble() / result.days
                            "year" -> if (fixedSchedule) Double.NaN else 12.0
                            else -> 1.0
                        }
                        // The card is hidden whenever the multiplier is NaN, infinite or zero.
                        // That happens with a scheduled payment and year selected, with no known
                        // workdays and week selected, or when a division by zero days gives
                        // infinity.
                        if (multiplier.isFinite() && multiplier > 0) RefinedCard {
                            RefinedResult(tx("Percurso", "Distance"), DisplayAmounts.distance(result.km * multiplier), true)
                            CostValue(tx("Custos", "Costs"), result.costs.totalPerMonth * multiplier)
                            CostValue(tx("Receita", "Revenue"), result.revenue?.times(multiplier))
                            CostValue(tx("Lucro", "Profit"), result.profit?.times(multiplier))
                        }
                        if (fixedSchedule) Text(tx("Contrato variável: referência do mês informado, sem projeção anual automática.", "Variable contract: based on the declared reference month, without automatic annual extrapolation."), style = MaterialTheme.typography.bodySmall)
                    }
                    "target" -> RefinedCard {
                        CostValue(tx("Receita mensal necessária", "Required monthly revenue"), result.revenue)
                        CostValue(tx("Lucro desejado / mês", "Target profit / month"), result.profit)
                        // Revenue divided by monthly km and hours gives the gross amount needed
                        // per km and per hour; it stays null when there is no revenue.
                        CostValue(tx("Bruto por km", "Gross per km"), result.revenue?.div(result.km))
                        CostValue(tx("Bruto por hora", "Gross per hour"), result.revenue?.div(result.hours))
                        Text(tx("Metas são projeções e não acrescentam um custo às ofertas.", "Goals are projections and do not add a cost to offers."), style = MaterialTheme.typography.bodySmall)
                    }
                    "cash" -> RefinedCard {
                        CostValue(tx("Custo econômico / mês", "Economic cost / month"), result.costs.totalPerMonth)
                        CostValue(tx("Desembolso previsto / mês", "Planned cash outflow / month"), result.costs.cashFlow?.perMonth)
                        Text(tx("São duas visões dos mesmos gastos. Desembolso não é um adicional ao custo. A parcela inclui juros; a depreciação não sai do caixa.", "These are two views of the same expenses. Cash outflow is not an additional cost. Installments include interest; depreciation is not a cash payment."), style = MaterialTheme.typography.bodySmall)
                    }
                    else -> {
                        RefinedCard {
                            CostValue(tx("Custo econômico / mês", "Economic cost / month"), result.costs.totalPerMonth)
                            CostValue(tx("Custo por hora trabalhada", "Cost per work hour"), result.costs.totalPerWorkedHour)
                            CostValue(tx("Lucro desejado / mês", "Target profit / month"), result.profit)
                        }
                        RefinedMenu(tx("Minha meta", "My goal"), Icons.Outlined.Flag) { open("target") }
                        RefinedMenu(tx("Projeções", "Projections"), Icons.Outlined.DateRange) { open("period") }
                        RefinedMenu(tx("Composição do custo", "Cost breakdown"), Icons.Outlined.PieChart) { open("breakdown") }
                        RefinedMenu(tx("Custo e desembolso", "Cost and cash flow"), Icons.Outlined.AccountBalanceWallet) { open("cash") }
                    }
                }
            }
            // Shown under every view of this branch, including the goal panel and the hints, and
            // leaves this panel through onNavigate.
            DriveMaxOutlinedButton(onClick = { onNavigate("refined_cost") }, modifier = Modifier.fillMaxWidth()) { Text(tx("Abrir Meu custo", "Open My cost")) }
        }
    }
    // Entry views return to the overview and result sub-views return to "result", the same targets
    // the back handler uses.
    if (view in setOf("manual", "guided", "legacy")) DriveMaxOutlinedButton(onClick = { open("overview") }, modifier = Modifier.fillMaxWidth()) { Text(tx("Voltar a Meu custo", "Back to My cost")) }
    if (view in setOf("breakdown", "cash", "period", "target")) TextButton(onClick = { open("result") }) { Text(tx("Voltar ao resultado", "Back to results")) }
    if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
    // Shortcuts are hidden on the guided and goal views. The "results" action in manual view opens
    // the confirm dialog and is enabled only for a parseable value; in any other view it navigates
    // away.
    if (view != "guided" && view != "target") {
        PageShortcutR361(
            actions = listOf(
                PageShortcutActionR361("known", tx("Custo conhecido", "Known cost"), Icons.Outlined.Edit, onClick = { open("manual") }),
                PageShortcutActionR361("expenses", tx("Meus gastos", "My expenses"), Icons.Outlined.Calculate, onClick = { open("guided") }),
                PageShortcutActionR361(
                    "results",
                    tx("Ver resultado", "View results"),
                    Icons.Outlined.Assessment,
                    enabled = view != "manual" || DriverCostBreakdownRules.number(manual) != null,
                    onClick = { if (view == "manual") confirmReplace = true else onNavigate("refined_result") }
                ),
                PageShortcutActionR361("goals", tx("Metas", "Goals"), Icons.Outlined.Flag, onClick = { open("target") })
            ),
            label = tx("Atalhos de custo e metas", "Cost and goal shortcuts"),
            scopeKey = "cost:${settings.owner}:$view",
            visible = !confirmReplace && DriverHistoryStore.ownerUnchanged(settings.owner)
        )
    }
    if (confirmReplace) {
        // Parsed again on each composition, so the amount shown in the dialog and the enabled
        // state of Confirm follow the current text.
        val value = DriverCostBreakdownRules.number(manual)
        AlertDialog(
            onDismissRequest = { confirmReplace = false },
            title = { Text(tx("Confirmar custo conhecido?", "Confirm known cost?")) },
            text = { Column {
                Text(tx("Usar ${value?.let(CostSourceRules::displayRate) ?: "—"}/km nas novas ofertas? Os cadastros anteriores e históricos serão preservados.", "Use ${value?.let(CostSourceRules::displayRate) ?: "—"}/km for new offers? Previous records and history are preserved."))
                if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.error)
            } },
            confirmButton = { TextButton(enabled = value != null, onClick = {
                if (value != null && apply(CostSource.MANUAL, value)) {
                    confirmReplace = false
                    open("overview")
                    status = tx("Custo salvo.", "Cost saved.")
                } else {
                    status = tx("Não foi possível confirmar. Confira a conta e tente novamente.", "Could not confirm. Check your account and try again.")
                    revision += 1
                }
            }) { Text(tx("Confirmar", "Confirm")) } },
            dismissButton = { TextButton(onClick = { confirmReplace = false }) { Text(tx("Cancelar", "Cancel")) } }
        )
    }
}

@Composable
private fun CostValue(label: String, value: Double?, suffix: String = "") {
    // A null value is shown as a dash, and the third argument is true only when a value exists.
    RefinedResult(label, value?.let { DisplayAmounts.money(it) + suffix } ?: "—", value != null)
}

/** The known cost per km, typed by the driver; it is used only after the confirmation below. */
@Composable
private fun ManualCostCardContent(value: String, onValue: (String) -> Unit, english: Boolean) {
    // Money format with a step of 0.01; only the field label follows the language flag passed in,
    // while the help text uses the fixed key "manualCost".
    RefinedDecimal(if (english) "Cost per km · BRL" else "Custo por km · R$", value, onValue, CriteriaHelp.text("manualCost"), 0.01, format = RefinedNumberFormat.MONEY)
}
