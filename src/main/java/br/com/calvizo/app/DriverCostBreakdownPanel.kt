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
import androidx.compose.ui.unit.dp

/**
 * Lets the signed-in owner itemise vehicle and work costs, preview the derived cost per km, and
 * confirm it for the traffic light. Nothing is read or saved without a non-blank ownerId.
 */
@Composable
fun DriverCostBreakdownPanel(
    prefs: SharedPreferences,
    ownerId: String?,
    savedManualCostPerKm: Double?,
    onApplyCostPerKm: (Double) -> Boolean
) {
    // Returns before any state is created, so a blank or missing owner never reads or writes
    // per-owner preferences.
    if (ownerId.isNullOrBlank()) {
        Text("Entre na sua conta para detalhar e guardar seus custos.")
        return
    }
    // Everything remembered inside this key is thrown away when ownerId changes, so one account's
    // unsaved entries never appear in another account's form.
    key(ownerId) {
    // The stored breakdown is loaded once per prefs and owner pair. Later saves do not refresh
    // this snapshot; the form state below carries the edits.
    val initial = remember(prefs, ownerId) { DriverCostBreakdownStore.load(prefs, ownerId) }
    // The field texts and both schedules use plain remember. They survive recomposition but not
    // activity recreation, while the rememberSaveable selections below do survive it.
    val values = remember(ownerId) { mutableStateMapOf<String, String>().apply { putAll(initial.values) } }
    // Enum choices are held by name so rememberSaveable can store them as plain strings. valueOf
    // and enumValueOf need an exact entry name to convert them back.
    var ownership by rememberSaveable(ownerId) { mutableStateOf(initial.ownership.name) }
    var coveredNames by rememberSaveable(ownerId) { mutableStateOf(initial.covered.map { it.name }) }
    var rentalPeriod by rememberSaveable(ownerId) { mutableStateOf(initial.rentalPeriod.name) }
    var financingPeriod by rememberSaveable(ownerId) { mutableStateOf(initial.financingPeriod.name) }
    var rentalSchedule by remember(ownerId) { mutableStateOf(initial.rentalSchedule) }
    var financingSchedule by remember(ownerId) { mutableStateOf(initial.financingSchedule) }
    var referenceMonth by rememberSaveable(ownerId) { mutableStateOf(initial.referenceMonth) }
    var repairDescription by rememberSaveable(ownerId) { mutableStateOf(initial.repairDescription) }
    // Not keyed on ownerId, but the enclosing key still resets these when the owner changes.
    var status by remember { mutableStateOf("") }
    var confirmApply by remember { mutableStateOf(false) }
    val vehicle = CostVehicleOwnership.valueOf(ownership)
    // Rebuilds the set in enum declaration order. Saved names that match no entry are silently
    // dropped.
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
    // Validation runs on every recomposition, so the preview follows each keystroke. A null result
    // means the input cannot be calculated yet, and only the error list is shown.
    val draftValidation = validation(draft())
    val paymentValidation = DriverCostBreakdownRules.vehiclePayment(draft().toInput())
    val result = draftValidation.result
    // Partial results are displayed but cannot be confirmed. Only an economically complete result
    // enables the save button.
    val canUse = result?.economicComplete == true
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        AluminiumCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("Meu custo por km", style = MaterialTheme.typography.titleMedium)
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
                    Text("Complete seus dados para calcular.", style = MaterialTheme.typography.bodySmall); draftValidation.errors.take(3).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text("Preencha os dados de consumo, percurso e jornada necessários ao cálculo.", style = MaterialTheme.typography.bodySmall)
                } else {
                    CostResult(if (result.economicComplete) "Custo calculado por km" else "Custo parcial por km", "${costMoney(result.totalPerKm, 4)}/Km")
                    CostResult("Total mensal calculado", costMoney(result.totalPerMonth))
                    Text("Resultados mudam com o preenchimento. O semáforo mantém seu custo confirmado até você tocar em Usar este custo por km e confirmar.", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        CostBreakdownGroup("Veículo e combustível", startExpanded = true) {
            Text("Situação do veículo", style = MaterialTheme.typography.titleSmall)
            CostVehicleOwnership.entries.forEach {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Changing ownership clears the status line so a message about the previous
                    // choice does not linger.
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
            DriverCostBreakdownPanelField(values, { status = it }, "Combustível · R$/litro", "fuel")
            DriverCostBreakdownPanelField(values, { status = it }, "Consumo · km/l", "consumption")
            DriverCostBreakdownPanelPartialRate(values, "combustível", "fuel", "consumption", autoKeyboard = true)
            Text("Preço informado por você. Não há cotação automática ou consumo medido pelo aplicativo.", style = MaterialTheme.typography.bodySmall)
            // Contract terms apply only to financed or rented vehicles. An owned vehicle shows no
            // contract fields.
            if (vehicle != CostVehicleOwnership.OWNED) DriverCostBreakdownPanelVehicleContract(vehicle, { rentalPeriod = it.name }, { financingPeriod = it.name }, rentalSchedule, { rentalSchedule = it }, financingSchedule, { financingSchedule = it }, referenceMonth, { referenceMonth = it }, values, paymentValidation, { status = it })
        }
        CostBreakdownGroup("Custos fixos") {
            // The fixed-cost fields are only hidden for a rented vehicle. Their entries stay in
            // values and are still passed in every draft.
            if (vehicle == CostVehicleOwnership.RENTED) Text("No veículo alugado, IPVA, seguro, licenciamento e depreciação ficam fora do custo do motorista. Seus valores anteriores foram preservados.", style = MaterialTheme.typography.bodySmall)
            else {
                DriverCostBreakdownPanelField(values, { status = it }, "IPVA · R$/ano", "ipva")
                DriverCostBreakdownPanelField(values, { status = it }, "Seguro · R$/ano", "insurance")
                DriverCostBreakdownPanelField(values, { status = it }, "Licenciamento · R$/ano", "licensing")
                DriverCostBreakdownPanelField(values, { status = it }, "Depreciação estimada · R$/mês", "depreciation")
            }
            DriverCostBreakdownPanelField(values, { status = it }, "Outros fixos · R$/mês", "otherFixed")
            DriverCostBreakdownPanelField(values, { status = it }, "Uso profissional dos fixos · %", "share")
            Text("Anuais ÷ 12; depois aplica-se sua parcela profissional. No aluguel, marque somente o que o contrato já cobre. Não repita essa despesa em Outros fixos.", style = MaterialTheme.typography.bodySmall)
        }
        CostBreakdownGroup("Manutenção e pneus") {
            repairAndTyresContent(repairDescription, vehicle, covered, { coveredNames = it }, { status = it }, values)
        }
        CostBreakdownGroup("Jornada") {
            DriverCostBreakdownPanelField(values, { status = it }, "Quilômetros profissionais/mês", "km")
            DriverCostBreakdownPanelField(values, { status = it }, "Horas trabalhadas/mês", "worked")
            DriverCostBreakdownPanelField(values, { status = it }, "Horas rodadas/mês", "driven")
            DriverCostBreakdownPanelField(values, { status = it }, "Dias trabalhados/mês", "days")
            Text("Trabalhadas incluem espera de trabalho. Rodadas incluem busca e deslocamento sem passageiro. Exclua uso pessoal e pausas particulares.", style = MaterialTheme.typography.bodySmall)
        }
        CostBreakdownGroup("Resultado do detalhamento", startExpanded = true) {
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
                    emphasized = true,
                )
                CostResult("Fixos profissionais/mês", costMoney(result.fixedPerMonth)); CostResult("Variáveis por km", costMoney(result.variablePerKm, 4)); CostResult("Hora trabalhada", costMoney(result.totalPerWorkedHour))
                CostResult("Hora rodada", costMoney(result.totalPerDrivingHour)); CostResult("Dia trabalhado", costMoney(result.totalPerWorkedDay)); CostResult("Quilômetro total", "${costMoney(result.totalPerKm, 4)}/Km")
                result.economicLimitations.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                if (vehicle == CostVehicleOwnership.FINANCED) {
                    CostResult("Parcela integral · caixa antes do rateio profissional", result.financingCashOutflowPerMonth?.let(::costMoney) ?: "Não informada")
                    CostResult("Amortização calculada · parcela − juros − encargos", result.financingAmortizationPerMonth?.let(::costMoney) ?: "Dados insuficientes")
                }
                CostBreakdownGroup("Desembolso planejado · sem depreciação") { planningOutflowContent(result) }
                Text("Planejamento estimado a partir dos seus dados; não representa lucro nem remuneração do motorista.", style = MaterialTheme.typography.bodySmall)
            }
        }
        CostBreakdownGroup("Saiba mais · como calculamos", content = {
            DriveMaxLearnMoreBox(
                title = "Metodologia do custo econômico",
                overview = "O cálculo separa parcelas fixas por km profissional e despesas rodadas por km para obter total por km, hora, dia e mês.",
                details = listOf(
                    "O estimado começa em 0 por despesa fixa ausente e em 50% por despesa rodada ausente." to "Não informado não entra como custo zero no total estimado.",
                    "km profissional × (fixos/km + variáveis/km) + horas + dias = custo total calculado." to "Dados faltantes aparecem como parciais, não como zero.",
                ),
                footnote = "Planejamento estimado; não representa lucro nem remuneração do motorista.",
            )
        })
        // This path applies through useCostPerKm directly, without the canUse check or the
        // confirmation dialog. The status text depends only on its Boolean result.
        DriveMaxOutlinedButton({
            status = if (useCostPerKm(ownerId, prefs, values, vehicle, covered, rentalPeriod, financingPeriod, rentalSchedule, financingSchedule, referenceMonth, repairDescription)) "Custo aplicado ao semáforo com aviso visual." else "Não foi possível aplicar. Confira sua sessão e tente novamente."
        }, Modifier.fillMaxWidth()) {
            DriveMaxActionLabel("Usar este custo no semáforo")
        }
        // Opens the confirmation dialog and does not save anything itself.
        DriveMaxButton({ confirmApply = true }, Modifier.fillMaxWidth(), canUse) {
            DriveMaxActionLabel("Salvar custo confirmado")
        }
        if (status.isNotEmpty()) Text(status, style = MaterialTheme.typography.bodySmall)
    }
    // The dialog is shown only while the current result is complete. Editing it into a partial
    // state hides the dialog but leaves confirmApply set, so the dialog returns once the result is
    // complete again.
    if (confirmApply && result != null && result.economicComplete) AlertDialog(onDismissRequest = { confirmApply = false }, confirmButton = {
        TextButton(onClick = {
            val ok = activeOwner(ownerId) && kotlin.runCatching {
                // Steps run in order and short-circuit. The owner is checked, the draft is saved,
                // the owner is checked again, and then the rounded cost is applied. A session
                // change during the save stops the apply step. A failed apply after a successful
                // save leaves the draft stored while the status reports failure. Any exception,
                // including one from the non-null assertion, becomes false.
                DriverCostBreakdownStore.save(prefs, ownerId, draft()) && activeOwner(ownerId) && onApplyCostPerKm(CostSourceRules.rounded(result.totalPerKm)!!)
            }.getOrDefault(false)
            if (ok) { status = "Custo salvo."; confirmApply = false }
            else status = "Não foi possível aplicar. Confira sua sessão e tente novamente."
        }) {
            // The panel shows the unrounded cost to 4 decimals, but the dialog text and the
            // applied value both use CostSourceRules.rounded. The dialog displays that rounded
            // value to 2 decimals.
            DriveMaxActionLabel("Manter e aplicar")
        }
    }, dismissButton = { TextButton({ confirmApply = false }) { Text("Cancelar") } }, title = { Text("Confirmar custo guiado") }, text = {
        val rounded = CostSourceRules.rounded(result.totalPerKm)!!
        Text("Aplicar ${costMoney(rounded, 2)}/Km aos novos cálculos do semáforo? Os registros históricos permanecem com os valores originais. Os pisos de rentabilidade e as metas serão preservados.")
    })
    }
}
