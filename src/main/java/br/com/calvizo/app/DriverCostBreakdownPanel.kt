/*
 * Builds a Compose form in which a signed-in driver itemises vehicle, fuel, fixed, maintenance and
 * working-time costs, then previews the cost per km, hour, day and month and turns it into a cost
 * per km used elsewhere. The saved draft is loaded from SharedPreferences through
 * DriverCostBreakdownStore and copied into Compose state. On every recomposition that state is
 * rebuilt into a DriverCostBreakdownDraft, which DriverCostBreakdownRules evaluates for the
 * preview sections. The helper composables share the same value map and status state, and each
 * edit they accept clears the status line. Two paths write results, one direct and one through a
 * confirmation dialog, and both compare the signed-in user with the owner before and after saving
 * the draft.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.platform.LocalContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Top-level panel. onApplyCostPerKm receives the rounded cost per km from the confirmation dialog,
 * and its Boolean decides whether the dialog reports success and closes.
 */
@Composable
fun DriverCostBreakdownPanel(
    prefs: SharedPreferences,
    ownerId: String?,
    savedManualCostPerKm: Double?,
    onApplyCostPerKm: (Double) -> Boolean
) {
    // Without an owner nothing is loaded, evaluated or saved; only the sign-in prompt is shown.
    if (ownerId.isNullOrBlank()) {
        Text("Entre na sua conta para detalhar e guardar seus custos.")
        return
    }
    // Wrapping the block in key(ownerId) discards all of its state when the owner changes,
    // including the status line and the dialog flag. Entries for one owner are therefore not
    // carried over to another.
    key(ownerId) {
    // The stored draft is read once per prefs and owner pair. Later edits live only in Compose
    // state until one of the save paths writes them back.
    val initial = remember(prefs, ownerId) { DriverCostBreakdownStore.load(prefs, ownerId) }
    // Numeric entries are kept as raw strings keyed by the field names passed to Field below. This
    // map and the two schedules use remember, so they last across recompositions but are reloaded
    // from the store when the activity is recreated. The rememberSaveable values are instead
    // restored from saved state.
    val values = remember(ownerId) { mutableStateMapOf<String, String>().apply { putAll(initial.values) } }
    var ownership by rememberSaveable(ownerId) { mutableStateOf(initial.ownership.name) }
    val coveredNamesState = rememberSaveable(ownerId) { mutableStateOf(initial.covered.map { it.name }) }
    var coveredNames by coveredNamesState
    val rentalPeriodState = rememberSaveable(ownerId) { mutableStateOf(initial.rentalPeriod.name) }
    var rentalPeriod by rentalPeriodState
    val financingPeriodState = rememberSaveable(ownerId) { mutableStateOf(initial.financingPeriod.name) }
    var financingPeriod by financingPeriodState
    val rentalScheduleState = remember(ownerId) { mutableStateOf(initial.rentalSchedule) }
    var rentalSchedule by rentalScheduleState
    val financingScheduleState = remember(ownerId) { mutableStateOf(initial.financingSchedule) }
    var financingSchedule by financingScheduleState
    val referenceMonthState = rememberSaveable(ownerId) { mutableStateOf(initial.referenceMonth) }
    var referenceMonth by referenceMonthState
    val repairDescriptionState = rememberSaveable(ownerId) { mutableStateOf(initial.repairDescription) }
    var repairDescription by repairDescriptionState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    var confirmApply by remember { mutableStateOf(false) }
    val vehicle = CostVehicleOwnership.valueOf(ownership)
    // Names are matched against the enum entries. A saved name with no matching entry is dropped,
    // and duplicates collapse into the set.
    val covered = RentalCoveredCost.entries.filter { coveredNames.contains(it.name) }.toSet()
    // Builds a draft from the current form state.
    fun draft(): DriverCostBreakdownDraft = DriverCostBreakdownDraft(
        values = values.toMap(),
        ownership = vehicle,
        covered = covered,
        rentalPeriod = enumValueOf(rentalPeriod),
        financingPeriod = enumValueOf(financingPeriod),
        rentalSchedule = rentalSchedule,
        financingSchedule = financingSchedule,
        referenceMonth = referenceMonth,
        repairDescription = repairDescription
    )
    // Both validations run on every recomposition, so the previews follow each keystroke. evaluate
    // gives the full result and its errors, while vehiclePayment gives only the rental or
    // financing summary and its messages for the contract section.
    val draftValidation = DriverCostBreakdownRules.evaluate(draft().toInput())
    val paymentValidation = DriverCostBreakdownRules.vehiclePayment(draft().toInput())
    val result = draftValidation.result
    // Only a complete economic result enables the save button and lets the confirmation dialog
    // appear. A partial result still shows figures and can still be applied through the outlined
    // button.
    val canUse = result?.economicComplete == true
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        AluminiumCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("Meu custo por km", style = MaterialTheme.typography.titleMedium)
                // The confirmed rate comes from the caller, not from the draft, so this line shows
                // the value already in use rather than the live preview.
                DisplayAmountLine(
                    savedManualCostPerKm?.let { costMoney(it, 4) + "/Km" } ?: "Ainda não informado",
                    style = MaterialTheme.typography.titleLarge,
                )
                if (savedManualCostPerKm != null) {
                    Text("Preenchimento confirmado", style = MaterialTheme.typography.bodySmall)
                }
                LearnMoreBox("custo aplicado ao semáforo", "cost applied to the traffic light") {
                    listOf(
                        "Este valor guiado entra nos novos cálculos e não reclassifica lançamentos passados.",
                        "Esta aplicação é manual. Você pode revisar ou alterar a qualquer momento.",
                        "A última edição manual apenas ao salvar prevalece sobre informação aplicada avulsa.",
                        "Exportações feitas antes da aplicação preservam os valores originais.",
                    ).forEach { Text(it) }
                    Text("Esta etapa informa só o valor guiado por km. Ele é usado pelo CPM do sem\u00e1foro e pelas metas de R$ por hora. Manuten\u00e7\u00e3o completa, calibragem e despesas n\u00e3o repetidas ficam no m\u00f3dulo avan\u00e7ado de manuten\u00e7\u00e3o.")
                }
            }
        }
        Text("Revisar cadastro anterior", style = MaterialTheme.typography.titleLarge)
        Text(
            "Despesas não informadas começam em 0. Revise os valores antes de confirmar; consumo e jornada precisam de dados válidos.",
            style = MaterialTheme.typography.bodySmall
        )
        AluminiumCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Cálculo automático · prévia", style = MaterialTheme.typography.titleMedium)
                if (result == null) {
                    // At most three validation messages are listed here; the result group further
                    // down shows only the first.
                    Text("Complete seus dados para calcular.", style = MaterialTheme.typography.bodySmall); draftValidation.errors.take(3).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text("Preencha os dados de consumo, percurso e jornada necessários ao cálculo.", style = MaterialTheme.typography.bodySmall)
                } else {
                    // Totals are shown for partial results too; only the label changes with
                    // economicComplete.
                    CostResult(if (result.economicComplete) "Custo calculado por km" else "Custo parcial por km", "${costMoney(result.totalPerKm, 4)}/Km")
                    CostResult("Total mensal calculado", costMoney(result.totalPerMonth))
                    Text("Resultados mudam com o preenchimento. O semáforo mantém seu custo confirmado até você tocar em Usar este custo por km e confirmar.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        CostBreakdownGroup("Veículo e combustível", initiallyOpen = true) {
            Text("Situação do veículo", style = MaterialTheme.typography.titleSmall)
            CostVehicleOwnership.entries.forEach {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Switching ownership keeps every entered value. It changes only which fields
                    // are shown and what the rules count.
                    RadioButton(vehicle == it, onClick = { ownership = it.name; status = "" })
                    Text(
                        when (it) {
                            CostVehicleOwnership.OWNED -> "Próprio quitado"
                            CostVehicleOwnership.FINANCED -> "Financiado"
                            CostVehicleOwnership.RENTED -> "Alugado"
                        }
                    )
                }
            }
            // Each Field writes its text into values under the given key, and the rules read the
            // numbers from those keys.
            Field(values, statusState, "Combustível · R$/litro", "fuel")
            Field(values, statusState, "Consumo · km/l", "consumption")
            // The fuel preview divides the price per litre by km per litre, for example 6.00 ÷ 12
            // = 0.50 per km. needsInterval is false here, so a price of 0 previews 0 even without
            // a consumption value.
            PartialRate(values, "combustível", "fuel", "consumption")
            Text("Preço informado por você. Não há cotação automática ou consumo medido pelo aplicativo.", style = MaterialTheme.typography.bodySmall)
            // The contract section receives the period and schedule states for both rental and
            // financing, and it picks the pair that matches the ownership itself.
            if (vehicle != CostVehicleOwnership.OWNED) DriverCostBreakdownPanelVehicleContract(vehicle, rentalPeriodState, financingPeriodState, rentalScheduleState, financingScheduleState, referenceMonthState, values, paymentValidation, statusState)
        }
        CostBreakdownGroup("Custos fixos") {
            // When the vehicle is rented, these four fields are hidden but their map entries stay.
            // Switching back to another ownership brings the earlier numbers back.
            if (vehicle == CostVehicleOwnership.RENTED) Text("No veículo alugado, IPVA, seguro, licenciamento e depreciação ficam fora do custo do motorista. Seus valores anteriores foram preservados.", style = MaterialTheme.typography.bodySmall)
            else {
                Field(values, statusState, "IPVA · R$/ano", "ipva")
                Field(values, statusState, "Seguro · R$/ano", "insurance")
                Field(values, statusState, "Licenciamento · R$/ano", "licensing")
                Field(values, statusState, "Depreciação estimada · R$/mês", "depreciation")
            }
            Field(values, statusState, "Outros fixos · R$/mês", "otherFixed")
            // "share" holds the professional-use percentage applied to the monthly fixed costs, as
            // the note below describes.
            Field(values, statusState, "Uso profissional dos fixos · %", "share")
            Text("Anuais ÷ 12; depois aplica-se sua parcela profissional. No aluguel, marque somente o que o contrato já cobre. Não repita essa despesa em Outros fixos.", style = MaterialTheme.typography.bodySmall)
        }
        CostBreakdownGroup("Manutenção e pneus") {
            RepairAndTyresContent(repairDescriptionState, vehicle, covered, coveredNamesState, statusState, values)
        }
        CostBreakdownGroup("Jornada") {
            // These four keys supply the km, hour and day counts that turn monthly totals into the
            // per-km, per-hour and per-day figures of the result.
            Field(values, statusState, "Quilômetros profissionais/mês", "km")
            Field(values, statusState, "Horas trabalhadas/mês", "worked")
            Field(values, statusState, "Horas rodadas/mês", "driven")
            Field(values, statusState, "Dias trabalhados/mês", "days")
            Text("Trabalhadas incluem espera de trabalho. Rodadas incluem busca e deslocamento sem passageiro. Exclua uso pessoal e pausas particulares.", style = MaterialTheme.typography.bodySmall)
        }
        CostBreakdownGroup("Resultado do detalhamento", initiallyOpen = true) {
            if (result == null) {
                Text("Complete seus dados para calcular", style = MaterialTheme.typography.titleSmall)
                Text(draftValidation.errors.firstOrNull().orEmpty(), style = MaterialTheme.typography.bodySmall)
                Text("Nenhum resultado ausente será considerado custo zero.", style = MaterialTheme.typography.bodySmall)
            } else {
                Text(
                    if (result.economicComplete) "Custo econômico estimado" else "Custo econômico parcial",
                    style = MaterialTheme.typography.titleMedium
                )
                DisplayAmountLine(
                    "${costMoney(result.totalPerMonth)}/mês",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                CostResult("Fixos profissionais/mês", costMoney(result.fixedPerMonth)); CostResult("Variáveis por km", costMoney(result.variablePerKm, 4)); CostResult("Hora trabalhada", costMoney(result.totalPerWorkedHour))
                CostResult("Hora rodada", costMoney(result.totalPerDrivingHour)); CostResult("Dia trabalhado", costMoney(result.totalPerWorkedDay)); CostResult("Quilômetro total", "${costMoney(result.totalPerKm, 4)}/Km")
                result.economicLimitations.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Only financed vehicles show the full instalment and the derived amortisation.
                // Either value may be null, in which case the fallback text replaces the number.
                if (vehicle == CostVehicleOwnership.FINANCED) {
                    CostResult("Parcela integral · caixa antes do rateio profissional", result.financingCashOutflowPerMonth?.let(::costMoney) ?: "Não informada")
                    CostResult("Amortização calculada · parcela − juros − encargos", result.financingAmortizationPerMonth?.let(::costMoney) ?: "Dados insuficientes")
                }
                // A group nested inside the result group shows the cash view built from
                // result.cashFlow.
                CostBreakdownGroup("Desembolso planejado · sem depreciação") { PlanningOutflowContent(result) }
                Text("Planejamento estimado a partir dos seus dados; não representa lucro nem remuneração do motorista.", style = MaterialTheme.typography.bodySmall)
            }
        }
        CostBreakdownGroup("Saiba mais · como calculamos", content = {
            CostLearnMoreBox(
                title = "Metodologia do custo econômico",
                overview = "O cálculo separa parcelas fixas por km profissional e despesas rodadas por km para obter total por km, hora, dia e mês.",
                details = listOf(
                    "O estimado começa em 0 por despesa fixa ausente e em 50% por despesa rodada ausente." to "Não informado não entra como custo zero no total estimado.",
                    "km profissional × (fixos/km + variáveis/km) + horas + dias = custo total calculado." to "Dados faltantes aparecem como parciais, não como zero.",
                ),
                footnote = "Planejamento estimado; não representa lucro nem remuneração do motorista.",
            )
        })
        // This button applies without a confirmation dialog and without checking canUse.
        // useCostPerKm takes whatever totalPerKm the rules return, complete or partial, and the
        // status line reports the Boolean it returns.
        DriveMaxOutlinedButton({
            status = if (useCostPerKm(ownerId, prefs, values, vehicle, covered, rentalPeriod, financingPeriod, rentalSchedule, financingSchedule, referenceMonth, repairDescription)) "Custo aplicado ao semáforo com aviso visual." else "Não foi possível aplicar. Confira sua sessão e tente novamente."
        }, Modifier.fillMaxWidth()) {
            Text("Usar este custo no semáforo")
        }
        // Only opens the dialog; nothing is saved until the dialog is confirmed.
        DriveMaxButton({ confirmApply = true }, Modifier.fillMaxWidth(), canUse) {
            Text("Salvar custo confirmado")
        }
        if (status.isNotEmpty()) Text(status, style = MaterialTheme.typography.bodySmall)
    }
    // The dialog is drawn only while the flag is set and the result is still complete, so editing
    // the form into a partial state hides it.
    if (confirmApply && result != null && result.economicComplete) AlertDialog(onDismissRequest = { confirmApply = false }, confirmButton = {
        TextButton(onClick = {
            val ok = activeOwner(ownerId) && kotlin.runCatching {
                DriverCostBreakdownStore.save(prefs, ownerId, draft()) && activeOwner(ownerId) && onApplyCostPerKm(CostSourceRules.rounded(result.totalPerKm)!!)
            }.getOrDefault(false)
            if (ok) { status = "Custo salvo."; confirmApply = false }
            else status = "Não foi possível aplicar. Confira sua sessão e tente novamente."
        }) {
            Text("Manter e aplicar")
        }
    }, dismissButton = { TextButton({ confirmApply = false }) { Text("Cancelar") } }, title = { Text("Confirmar custo guiado") }, text = {
        val rounded = CostSourceRules.rounded(result.totalPerKm)!!
        Text("Aplicar ${costMoney(rounded, 2)}/Km aos novos cálculos do semáforo? Os registros históricos permanecem com os valores originais. Os pisos de rentabilidade e as metas serão preservados.")
    })
    }
}

/**
 * A missing key is passed to the rules parser as an empty string, so fields never set and fields
 * cleared by the user are parsed the same way.
 */
private fun number(values: SnapshotStateMap<String, String>, name: String): Double? = DriverCostBreakdownRules.number(values[name] ?: "")

/**
 * Coverage counts only for a rented vehicle, so covered items saved earlier have no effect on the
 * previews after switching to owned or financed.
 */
private fun isCovered(vehicle: CostVehicleOwnership, covered: Set<RentalCoveredCost>, item: RentalCoveredCost) =
    vehicle == CostVehicleOwnership.RENTED && item in covered

/**
 * Compares the owner the form was opened for with the user that EffectiveAccessRuntime reports at
 * the moment of the call. This is why the save paths call it around each write.
 */
private fun activeOwner(ownerId: String?): Boolean = EffectiveAccessRuntime.current().userId == ownerId

private fun draft(
    values: SnapshotStateMap<String, String>,
    vehicle: CostVehicleOwnership,
    covered: Set<RentalCoveredCost>,
    rentalPeriod: MutableState<String>,
    financingPeriod: MutableState<String>,
    rentalSchedule: MutableState<List<VehiclePaymentDraftRow>>,
    financingSchedule: MutableState<List<VehiclePaymentDraftRow>>,
    referenceMonth: MutableState<String>,
    repairDescription: MutableState<String>,
) = DriverCostBreakdownDraft(
    values.toMap(),
    vehicle,
    covered,
    VehiclePaymentPeriod.valueOf(rentalPeriod.value),
    VehiclePaymentPeriod.valueOf(financingPeriod.value),
    rentalSchedule.value,
    financingSchedule.value,
    referenceMonth.value,
    repairDescription.value,
)

// Hour fields use the hours format; every other field takes its format from the label.
@Composable
private fun Field(values: SnapshotStateMap<String, String>, status: MutableState<String>, label: String, name: String, enabled: Boolean = true) { val value = values[name].orEmpty(); val format = if (name in setOf("worked", "driven")) RefinedNumberFormat.HOURS else NumericFieldRulesR345.format(label); CriteriaHelpInput(label, value, remember(values, name) { { new: String -> values[name] = new; status.value = "" } }, name, enabled = enabled, numericFormat = format) }

// Shows a per-km preview of a cost; a zero amount needs no interval unless needsInterval is set.
@Composable
private fun PartialRate(values: SnapshotStateMap<String, String>, label: String, amountName: String, intervalName: String, included: Boolean = false, needsInterval: Boolean = false) { if (included) return; val amount = number(values, amountName) ?: return; val interval = number(values, intervalName); val perKm = when { amount == 0.0 && !needsInterval -> 0.0; interval != null && interval > 0.0 -> amount / interval; else -> return }; if (perKm.isFinite() && perKm in 0.0..1_000_000_000.0) CostResult("Prévia · $label por km", "${costMoney(perKm, 4)}/Km") }

/**
 * Draws the checkbox only for rented vehicles. Checking appends the item name and applies
 * distinct, so repeated checks cannot duplicate it, and unchecking removes the name. The callback
 * is remembered per state object and item, so the same lambda is kept across recompositions.
 */
@Composable
private fun Included(vehicle: CostVehicleOwnership, covered: Set<RentalCoveredCost>, coveredNames: MutableState<List<String>>, status: MutableState<String>, item: RentalCoveredCost, label: String) { if (vehicle == CostVehicleOwnership.RENTED) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Checkbox(item in covered, remember(coveredNames, item) { { on: Boolean -> val list = coveredNames.value; coveredNames.value = if (on) (list + item.name).distinct() else list - item.name; status.value = "" } }); Text("$label incluído no aluguel", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall) } }

/**
 * Contract inputs for a financed or rented vehicle. Rental and financing keep separate periods and
 * schedules, so switching ownership never overwrites the other contract's entries.
 */
@Composable
private fun DriverCostBreakdownPanelVehicleContract(
    vehicle: CostVehicleOwnership,
    rentalPeriod: MutableState<String>,
    financingPeriod: MutableState<String>,
    rentalSchedule: MutableState<List<VehiclePaymentDraftRow>>,
    financingSchedule: MutableState<List<VehiclePaymentDraftRow>>,
    referenceMonth: MutableState<String>,
    values: SnapshotStateMap<String, String>,
    paymentValidation: Pair<VehiclePaymentSummary?, List<String>>,
    status: MutableState<String>,
) {
    val rented = vehicle == CostVehicleOwnership.RENTED
    // The active period is whichever of the two stored periods matches the ownership.
    val period = VehiclePaymentPeriod.valueOf(if (rented) rentalPeriod.value else financingPeriod.value)
    val rows = if (rented) rentalSchedule.value else financingSchedule.value
    CostBreakdownGroup(if (rented) "Contrato de aluguel" else "Contrato de financiamento") {
        Text("Qual valor você informou?", style = MaterialTheme.typography.titleSmall)
        VehiclePaymentPeriod.entries.forEach { option ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = period == option,
                    onClick = remember(rented, rentalPeriod, option, financingPeriod, period, values) {
                        {
                            if (rented) {
                                rentalPeriod.value = option.name
                            } else {
                                financingPeriod.value = option.name
                                // Financing charges belong to the chosen period, so a new period clears them.
                                if (period != option) {
                                    values.remove("financingInterest")
                                    values.remove("financingFees")
                                }
                            }
                            status.value = ""
                        }
                    },
                )
                Text(
                    when (option) {
                        VehiclePaymentPeriod.MONTHLY -> "Mensal fixo"
                        VehiclePaymentPeriod.ANNUAL -> "Anual informado"
                        VehiclePaymentPeriod.SCHEDULE -> "Cronograma variável"
                    },
                    Modifier.weight(1f),
                )
            }
        }
        // Each period writes to its own map key, for example "financing" for monthly and
        // "financingAnnual" for annual. Values typed under another period are kept rather than
        // converted.
        when (period) {
            VehiclePaymentPeriod.MONTHLY -> Field(
                values,
                status,
                if (rented) "Aluguel informado · R$/mês" else "Parcela informada · R$/mês",
                if (rented) "rental" else "financing",
            )
            VehiclePaymentPeriod.ANNUAL -> Field(
                values,
                status,
                if (rented) "Aluguel informado · R$/ano" else "Parcelas informadas · R$/ano",
                if (rented) "rentalAnnual" else "financingAnnual",
            )
            VehiclePaymentPeriod.SCHEDULE -> {
                // Input is filtered only by length and characters: digits and hyphens, at most
                // seven characters. Any other keystroke is ignored and the field keeps its
                // previous text; whether the text forms a valid month is left to the rules.
                CriteriaHelpInput(
                    "Mês do cálculo · AAAA-MM",
                    referenceMonth.value,
                    remember(referenceMonth, values) {
                        { value ->
                            if (value.length <= 7 && Regex("[0-9-]*").matches(value)) {
                                // Financing charges belong to the reference month, so a new month clears them.
                                if (referenceMonth.value != value) {
                                    values.remove("financingInterest")
                                    values.remove("financingFees")
                                }
                                referenceMonth.value = value
                                status.value = ""
                            }
                        }
                    },
                    "referenceMonth",
                    keyboardType = KeyboardType.Text,
                )
                // Each edit builds a new list with the changed row replaced at its index and
                // stores it through updateRows, so Compose sees a new value. The callbacks are
                // remembered with rows, index and row as keys, so they never write an outdated
                // list.
                rows.forEachIndexed { index, row ->
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Período ${index + 1}", style = MaterialTheme.typography.labelMedium)
                        CriteriaHelpInput(
                            "Mês · AAAA-MM",
                            row.month,
                            remember(rented, rentalSchedule, financingSchedule, rows, index, row) {
                                { value ->
                                    if (value.length <= 7 && Regex("[0-9-]*").matches(value)) {
                                        updateRows(
                                            rented,
                                            rentalSchedule,
                                            financingSchedule,
                                            status,
                                            rows.toMutableList().apply { set(index, row.copy(month = value)) },
                                        )
                                    }
                                }
                            },
                            "scheduleMonth",
                            keyboardType = KeyboardType.Text,
                        )
                        CriteriaHelpInput(
                            "Total informado do mês · R$",
                            row.amount,
                            remember(rented, rentalSchedule, financingSchedule, rows, index, row) {
                                { value ->
                                    if (value.length <= 24 && Regex("[0-9.,]*").matches(value)) {
                                        updateRows(
                                            rented,
                                            rentalSchedule,
                                            financingSchedule,
                                            status,
                                            rows.toMutableList().apply { set(index, row.copy(amount = value)) },
                                        )
                                    }
                                }
                            },
                            "scheduleAmount",
                        )
                        TextButton(
                            onClick = remember(rented, rentalSchedule, financingSchedule, rows, index) {
                                {
                                    // Removal keeps every row whose index differs, so later rows
                                    // move up one period number.
                                    updateRows(
                                        rented,
                                        rentalSchedule,
                                        financingSchedule,
                                        status,
                                        rows.filterIndexed { i, _ -> i != index },
                                    )
                                }
                            },
                        ) {
                            Text("Remover")
                        }
                    }
                }
                // A new blank row is appended at the end, and the button is disabled once 120 rows
                // exist.
                DriveMaxOutlinedButton(
                    onClick = remember(rented, rentalSchedule, financingSchedule, rows) {
                        {
                            updateRows(
                                rented,
                                rentalSchedule,
                                financingSchedule,
                                status,
                                rows + VehiclePaymentDraftRow(),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = rows.size < 120,
                ) {
                    Text("Adicionar período")
                }
                Text(
                    "Total do mês escolhido. Meses sem dados não entram na soma.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The summary comes from the same draft as the main result. A schedule shows the reference
        // month's value and the sum of the months that have data. Monthly and annual inputs each
        // show the other period's equivalent.
        paymentValidation.first?.let { summary ->
            if (summary.source == VehiclePaymentPeriod.SCHEDULE) {
                CostResult("Valor informado · ${summary.referenceMonth}", costMoney(summary.monthly))
                CostResult(
                    "Soma dos ${summary.scheduledMonths} meses informados",
                    costMoney(summary.scheduledTotal!!),
                )
                Text(
                    "Sem projeção anual automática para contrato variável.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // For example, an annual entry of 12000 shows 1000 as its monthly equivalent
                // (12000 ÷ 12), and a monthly entry of 1000 shows 12000 per year.
                CostResult(
                    if (summary.source == VehiclePaymentPeriod.ANNUAL) {
                        "Equivalente mensal calculado · anual ÷ 12"
                    } else {
                        "Mensal informado"
                    },
                    costMoney(summary.monthly),
                )
                CostResult(
                    if (summary.source == VehiclePaymentPeriod.MONTHLY) {
                        "Equivalente anual calculado · mensal × 12"
                    } else {
                        "Anual informado"
                    },
                    costMoney(summary.annualEquivalent!!),
                )
                Text(
                    "Equivalência para planejamento. Use o valor mensal ou anual, sem somá-los.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only the first payment message is shown, beneath any summary.
        paymentValidation.second.firstOrNull()?.let { message ->
            Text(message, style = MaterialTheme.typography.bodySmall)
        }
        // Interest and fees are asked for only under financing. Their keys are removed whenever
        // the financing period or the reference month changes.
        if (!rented) {
            Field(values, status, "Juros · R$/mês do cálculo", "financingInterest")
            Field(values, status, "Encargos · R$/mês do cálculo", "financingFees")
            Text(
                "Copie do demonstrativo da parcela. Informe 0 se não houver. No anual, use os equivalentes mensais; no cronograma, os valores do mês escolhido. Não repita juros/encargos em Outros fixos. Sem esses dados, o econômico fica parcial; a parcela integral entra apenas no desembolso.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Collapsible card. The title is the identifier passed to both rememberCollapsedMenu and
 * PreservedCollapsedContent, so the title text also keys the group's open state.
 */
@Composable
private fun CostBreakdownGroup(
    title: String,
    initiallyOpen: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val open = rememberCollapsedMenu(title)
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RefinedMenu(
                label = title,
                icon = Icons.Outlined.Calculate,
                expanded = open.value,
                selected = open.value,
                onClick = { open.value = !open.value },
            )
            PreservedCollapsedContent(id = title, expanded = open.value) {
                content()
            }
        }
    }
}

@Composable
internal fun CostResult(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        AutomaticCalculationLabel(label = label)
        DisplayAmountLine(
            value = value,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * With two decimals the shared DisplayAmounts format is used; any other count goes through the
 * pt-BR currency format below.
 */
fun costMoney(value: Double, decimals: Int = 2): String {
    return if (decimals == 2) {
        DisplayAmounts.money(value)
    } else {
        // The format shows at least two and at most decimals fraction digits, rounding half up on
        // BigDecimal.valueOf, which works from the Double's decimal string. All non-breaking and
        // ordinary spaces are then removed. For example, 0.12345 with four decimals becomes
        // R$0,1235, and 0.5 becomes R$0,50. Setting the maximum below two also lowers the minimum.
        NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = decimals
            roundingMode = RoundingMode.HALF_UP
        }.format(BigDecimal.valueOf(value)).replace("\u00A0", "").replace(" ", "")
    }
}

/** Replaces the rows of the schedule in use (rental or financing) and clears the status line. */
private fun updateRows(
    rented: Boolean,
    rentalSchedule: MutableState<List<VehiclePaymentDraftRow>>,
    financingSchedule: MutableState<List<VehiclePaymentDraftRow>>,
    status: MutableState<String>,
    rows: List<VehiclePaymentDraftRow>,
) {
    // Only the schedule for the current ownership is replaced, and the status is cleared after
    // every row change.
    if (rented) rentalSchedule.value = rows else financingSchedule.value = rows
    status.value = ""
}

/** Maintenance, corrective reserve, tyres and other repairs, each with its per-km preview. */
@Composable
private fun RepairAndTyresContent(
    repairDescription: MutableState<String>,
    vehicle: CostVehicleOwnership,
    covered: Set<RentalCoveredCost>,
    coveredNames: MutableState<List<String>>,
    status: MutableState<String>,
    values: SnapshotStateMap<String, String>,
) {
    // Preventive maintenance is a price per interval in km, and the preview divides one by the
    // other.
    Field(values, status, "Preventiva · R$", "preventive")
    Field(values, status, "Intervalo da preventiva · km", "preventiveKm")
    Included(vehicle, covered, coveredNames, status, RentalCoveredCost.PREVENTIVE, "Preventiva")
    // needsInterval is true, so a preventive price of 0 shows a preview only when the interval is
    // also positive. A price of 400 every 10000 km previews 0.04 per km. No preview appears when
    // the rental covers it.
    PartialRate(values, "preventiva", "preventive", "preventiveKm", isCovered(vehicle, covered, RentalCoveredCost.PREVENTIVE), true)
    // The corrective reserve is entered already per km, so it gets no preview line.
    Field(values, status, "Reserva corretiva · R$/km", "corrective")
    Included(vehicle, covered, coveredNames, status, RentalCoveredCost.CORRECTIVE, "Reserva corretiva")
    Field(values, status, "Jogo de pneus · R$", "tires")
    Field(values, status, "Vida útil dos pneus · km", "tireKm")
    Included(vehicle, covered, coveredNames, status, RentalCoveredCost.TIRES, "Pneus")
    // Tyres use the same per-km preview: a set costing 1600 and lasting 40000 km gives 0.04 per
    // km.
    PartialRate(values, "pneus", "tires", "tireKm", isCovered(vehicle, covered, RentalCoveredCost.TIRES), true)
    // The description is free text kept outside the numeric map, and each change is cut to 120
    // characters.
    OutlinedTextField(
        repairDescription.value,
        { repairDescription.value = it.take(120); status.value = "" },
        Modifier.fillMaxWidth(),
        label = { Text("Outros reparos · descrição") },
        singleLine = true
    )
    Field(values, status, "Outros reparos · R$", "repairs")
    Field(values, status, "Intervalo dos reparos · km", "repairKm")
    Included(vehicle, covered, coveredNames, status, RentalCoveredCost.REPAIRS, "Outros reparos")
    // Preview for other repairs, left out when the rental covers them.
    PartialRate(values, "reparos", "repairs", "repairKm", isCovered(vehicle, covered, RentalCoveredCost.REPAIRS), true)
}

/** The cash view of the result: what is paid out, without depreciation. */
@Composable
private fun PlanningOutflowContent(result: DriverCostBreakdownResult) {
    // Without cashFlow the section only asks for the financing instalment; the rules decide when
    // cashFlow is present.
    val cash = result.cashFlow
    if (cash == null) {
        Text("Informe a parcela do financiamento para ver o desembolso.", style = MaterialTheme.typography.bodySmall)
        return
    }
    // All five figures come from the same cash flow, which the rules divide using the counts
    // entered under Jornada.
    CostResult("Desembolso mensal", costMoney(cash.perMonth))
    CostResult("Por dia trabalhado", costMoney(cash.perDay))
    CostResult("Por hora trabalhada", costMoney(cash.perWorkedHour))
    CostResult("Por hora rodada", costMoney(cash.perDrivingHour))
    CostResult("Por km", "${costMoney(cash.perKm, 4)}/Km")
}

@Composable
private fun CostLearnMoreBox(title: String, overview: String, details: List<Pair<String, String>>, footnote: String) {
    // The same title is passed as both LearnMoreBox text arguments.
    LearnMoreBox(title, title) {
        Text(overview, style = MaterialTheme.typography.bodySmall)
        // Each detail pair prints its item in bold, followed by its note.
        details.forEach { (item, note) ->
            Text(item, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            Text(note, style = MaterialTheme.typography.bodySmall)
        }
        Text(footnote, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Saves the breakdown and applies its rounded cost per km straight away, complete or partial, as
 * long as the owner is still the signed-in one. False when there is no result or a step fails.
 */
private fun useCostPerKm(
    ownerId: String,
    prefs: SharedPreferences,
    values: SnapshotStateMap<String, String>,
    vehicle: CostVehicleOwnership,
    covered: Set<RentalCoveredCost>,
    rentalPeriod: String,
    financingPeriod: String,
    rentalSchedule: List<VehiclePaymentDraftRow>,
    financingSchedule: List<VehiclePaymentDraftRow>,
    referenceMonth: String,
    repairDescription: String,
): Boolean = runCatching {
    // Builds the draft from plain values captured when the button was tapped, not from the
    // composable's state objects.
    val draft = DriverCostBreakdownDraft(values.toMap(), vehicle, covered, VehiclePaymentPeriod.valueOf(rentalPeriod), VehiclePaymentPeriod.valueOf(financingPeriod), rentalSchedule, financingSchedule, referenceMonth, repairDescription)
    // Because runCatching is inline, return false here leaves useCostPerKm itself. This happens
    // when the rules give no result or the rounding gives null.
    val rate = DriverCostBreakdownRules.evaluate(draft.toInput()).result?.totalPerKm?.let(CostSourceRules::rounded) ?: return false
    // The short-circuit order matters: an owner check, saving the draft, a second owner check, and
    // then storing the rate in DriverCostSettings. The rate is stored only after both checks and
    // the draft save succeed. The block yields true once DriverCostSettings.save is reached, and
    // any thrown exception becomes false.
    activeOwner(ownerId) && DriverCostBreakdownStore.save(prefs, ownerId, draft) && activeOwner(ownerId) &&
        run { DriverCostSettings.save(prefs, rate, ownerId); true }
}.getOrDefault(false)
