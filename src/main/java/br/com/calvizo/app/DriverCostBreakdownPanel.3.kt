package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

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
    // valueOf throws IllegalArgumentException unless the stored string is exactly a
    // VehiclePaymentPeriod name. The radio handlers only ever write option.name, so the state must
    // be seeded the same way.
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
                            // A rental period change clears nothing, because interest and fees
                            // apply only to financing.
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
                            // Any edit clears the status text so an earlier result message does
                            // not stay next to changed inputs.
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
        when (period) {
            // MONTHLY and ANNUAL keep separate keys ("rental"/"rentalAnnual",
            // "financing"/"financingAnnual"). Switching period leaves the other field's text in
            // values untouched.
            VehiclePaymentPeriod.MONTHLY -> DriverCostBreakdownPanelField(
                values,
                status,
                if (rented) "Aluguel informado · R$/mês" else "Parcela informada · R$/mês",
                if (rented) "rental" else "financing",
            )
            VehiclePaymentPeriod.ANNUAL -> DriverCostBreakdownPanelField(
                values,
                status,
                if (rented) "Aluguel informado · R$/ano" else "Parcelas informadas · R$/ano",
                if (rented) "rentalAnnual" else "financingAnnual",
            )
            VehiclePaymentPeriod.SCHEDULE -> {
                // The month field is limited to seven characters of digits and hyphens, the
                // AAAA-MM shape. Any other keystroke is dropped and the state stays as it was.
                // Partial input such as "2024-" is still accepted.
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
                                // The comparison above has to read the old month before this
                                // assignment, or the financing charges would never be cleared.
                                referenceMonth.value = value
                                status.value = ""
                            }
                        }
                    },
                    "referenceMonth",
                    keyboardType = KeyboardType.Text,
                )
                rows.forEachIndexed { index, row ->
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Período ${index + 1}", style = MaterialTheme.typography.labelMedium)
                        CriteriaHelpInput(
                            "Mês · AAAA-MM",
                            row.month,
                            remember(rented, rentalSchedule, financingSchedule, rows, index, row) {
                                { value ->
                                    if (value.length <= 7 && Regex("[0-9-]*").matches(value)) {
                                        // The whole list is replaced rather than edited in place,
                                        // so the MutableState gets a new value and recomposes. The
                                        // row is located by index, so the index and the captured
                                        // rows must come from the same composition.
                                        DriverCostBreakdownPanelVehicleContractUpdateRows(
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
                                        DriverCostBreakdownPanelVehicleContractUpdateRows(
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
                                    DriverCostBreakdownPanelVehicleContractUpdateRows(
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
                DriveMaxOutlinedButton(
                    onClick = remember(rented, rentalSchedule, financingSchedule, rows) {
                        {
                            DriverCostBreakdownPanelVehicleContractUpdateRows(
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
                // For ANNUAL this is the entered yearly total divided by 12, e.g. R$ 18.000 → R$
                // 1.500.
                CostResult(
                    if (summary.source == VehiclePaymentPeriod.ANNUAL) {
                        "Equivalente mensal calculado · anual ÷ 12"
                    } else {
                        "Mensal informado"
                    },
                    costMoney(summary.monthly),
                )
                // For MONTHLY this is the entered monthly value times 12, e.g. R$ 1.500 → R$
                // 18.000.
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
        // Only the first validation message is shown. The others stay hidden until it is resolved.
        paymentValidation.second.firstOrNull()?.let { message ->
            Text(message, style = MaterialTheme.typography.bodySmall)
        }
        // Interest and fees exist only for financing. Rental contracts never show or edit these
        // keys.
        if (!rented) {
            DriverCostBreakdownPanelField(values, status, "Juros · R$/mês do cálculo", "financingInterest")
            DriverCostBreakdownPanelField(values, status, "Encargos · R$/mês do cálculo", "financingFees")
            Text(
                "Copie do demonstrativo da parcela. Informe 0 se não houver. No anual, use os equivalentes mensais; no cronograma, os valores do mês escolhido. Não repita juros/encargos em Outros fixos. Sem esses dados, o econômico fica parcial; a parcela integral entra apenas no desembolso.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
