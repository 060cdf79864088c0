/*
 * Builds the explanatory text under a private trip result, showing how the return leg, operating
 * cost, extra costs and estimated net amount were derived. It does not compute these amounts; it
 * formats values already held in PrivateTripResult. The only arithmetic done here is the hourly
 * work target. The caller owns desiredHourlyPay, so each edit re-renders the target lines from the
 * new text. Which cost formula is shown depends on whether a cost basis is selected.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.PrivateTripDetailedPanelCostBreakdown(
    result: PrivateTripResult,
    selectedCostBasis: PrivateTripCostBasis?,
    criteria: DriverCriteria,
    desiredHourlyPay: MutableState<String>,
) {
    // The return distance line appears only when returnDistanceKm is non-null, and
    // returnDistanceEstimated chooses between the estimated and user-entered wording.
    result.returnDistanceKm?.let {
        Text(
            "Retorno vazio: ${DisplayAmounts.distance(it, 2)} · " +
                (if (result.returnDistanceEstimated) {
                    "estimativa igual à distância da viagem"
                } else {
                    "informado por você"
                }) + ".",
        )
    }
    // Follows the same pattern as the distance line, with returnTimeEstimated choosing the
    // wording.
    result.returnDurationMinutes?.let {
        Text(
            "Tempo de retorno: ${PrivateTripRules.decimal(it)} min · " +
                (if (result.returnTimeEstimated) {
                    "estimativa igual à busca + viagem"
                } else {
                    "informado por você"
                }) + ".",
        )
    }
    result.costReferenceMonth?.let { Text("Mês de referência dos custos: $it.") }
    // A null basis shows the flat per-km formula using criteria.costPerKm, with four decimals so
    // small per-km rates stay visible.
    if (selectedCostBasis == null) {
        Text(
            "Custo por km: ${DisplayAmounts.distance(result.totalKm, 2)} × " +
                "${costMoney(criteria.costPerKm, 4)}/Km = " +
                DisplayAmounts.money(result.operatingCost) + ".",
        )
    } else {
        // The combined formula prorates the fixed monthly cost by hours worked and adds the per-km
        // variable part. For example, 3000 ÷ 200 h × 2 h (120 minutes) plus 0.5/Km × 30 km.
        Text(
            "Combinado: (${DisplayAmounts.money(selectedCostBasis.fixedPerMonth)} ÷ " +
                "${PrivateTripRules.decimal(selectedCostBasis.workedHoursPerMonth)} h × " +
                "${PrivateTripRules.decimal(result.totalMinutes / 60)} h) + (" +
                "${costMoney(selectedCostBasis.variablePerKm, 4)}/Km × " +
                "${DisplayAmounts.distance(result.totalKm, 2)}) = " +
                DisplayAmounts.money(result.operatingCost) + ".",
        )
    }
    Text(
        "Despesas específicas acrescidas uma vez: " +
            DisplayAmounts.money(result.extraCost) +
            ". Valores intermediários exibidos são arredondados; o cálculo usa sua precisão completa.",
    )
    // Shows the subtraction, but estimatedProfit is read from the result rather than recomputed
    // here.
    Text(
        "Líquido estimado: ${DisplayAmounts.money(result.finalPrice)} − " +
            "${DisplayAmounts.money(result.operatingCost)} − " +
            "${DisplayAmounts.money(result.extraCost)} = " +
            DisplayAmounts.money(result.estimatedProfit) + ".",
    )
    Text(
        "Os indicadores por km e hora mostram o mesmo repasse em bases diferentes. " +
            "Não some custo total/km e custo total/hora para esta operação.",
    )
    Text(
        "A referência pelos pisos é o maior entre distância × piso bruto/km, " +
            "duração × piso bruto/hora e custo operacional, acrescido das despesas específicas. " +
            "Custo não é uma promessa de lucro nem preço de mercado.",
    )
    // Each keystroke writes the raw string back to the shared state, and parsing only happens
    // below.
    PrivateTripNumber(
        label = "Meta · R$/hora",
        value = desiredHourlyPay.value,
        supportingText = "Remuneração desejada pelo seu trabalho",
        onValueChange = { desiredHourlyPay.value = it },
    )
    val targetHourly = PrivateTripRules.number(desiredHourlyPay.value)
    // When number yields null, both target lines are left out.
    if (targetHourly != null) {
        // Hourly target applied to the whole trip duration; shown only for finite amounts
        val workTarget = targetHourly * result.totalMinutes / 60
        // For example, 50 per hour × 120 min / 60 gives 100, and the balance is estimatedProfit −
        // 100.
        if (workTarget.isFinite()) {
            Text(
                "Meta pelo seu trabalho: ${DisplayAmounts.money(workTarget)}. " +
                    "Saldo após essa meta: " +
                    DisplayAmounts.money(result.estimatedProfit - workTarget) +
                    ". A meta é separada do custo do veículo.",
            )
        }
    }
    Text(
        "Valores informados pelo motorista. O combustível deve refletir o preço que você paga; " +
            "nenhuma média de mercado foi aplicada automaticamente.",
    )
}
