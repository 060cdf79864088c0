/*
 * Supplies field help for the cost and criteria forms, plus the Compose pieces that show it.
 * CriteriaHelp maps a help key to Portuguese text with a generic fallback. CriteriaHelpInput
 * translates that text through UiStrings, shows its first sentence under the field for five
 * seconds after focus is gained, and opens the full text in TimedFieldHelp from the trailing help
 * icon. CriteriaLivePreview derives a per-minute floor and a per-km balance from the values being
 * typed, without saving them.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

object CriteriaHelp {
    /**
     * Keys are the helpKey values passed to CriteriaHelpInput; the first sentence of each text, up
     * to the first ". ", is what appears as the short hint, so that sentence has to stand alone.
     */
    val descriptions: Map<String, String> = mapOf(
        "floorKm" to "Informe o mínimo de receita bruta que deseja receber por quilômetro total, incluindo busca e viagem. É antes de descontar o custo do veículo. Revise qualquer valor já preenchido antes de salvar.",
        "floorHour" to "Informe a receita bruta mínima por hora do tempo total de busca e viagem. O equivalente por minuto é o valor por hora dividido por 60. Não é lucro líquido.",
        "manualCost" to "Informe quanto seu veículo custa por quilômetro profissional. Use seu valor conhecido ou o detalhamento abaixo. O custo calculado só muda o semáforo após sua confirmação; não somamos esse custo novamente ao preço da corrida.",
        "target" to "Informe seu objetivo pessoal de ganhos em reais. É uma referência salva por você: não é despesa, não define período automaticamente e não muda os cálculos nem a avaliação da oferta.",
        "fuel" to "Informe o preço por litro que você efetivamente paga. Combustível por km = preço do litro ÷ consumo em km/l. O aplicativo não busca preço de mercado.",
        "consumption" to "Informe quantos quilômetros seu veículo percorre com um litro no uso profissional. Use valor positivo conhecido. Com o preço do litro, calculamos automaticamente o custo do combustível por km.",
        "rental" to "Informe somente o aluguel mensal do veículo. O equivalente anual é mensal × 12; não somamos os dois. Marque as despesas já incluídas no contrato para evitar duplicidade.",
        "financing" to "Informe a parcela mensal integral do financiamento. Ela entra no desembolso; o custo econômico separa depreciação, juros e encargos. Não repita a parcela em Outros fixos.",
        "rentalAnnual" to "Informe o total anual do aluguel. O equivalente mensal é anual ÷ 12. Se os valores mudam entre meses, prefira o cronograma variável.",
        "financingAnnual" to "Informe o total anual das parcelas. O equivalente mensal é anual ÷ 12, sem somar mensal e anual. Informe juros e encargos mensais em seus campos próprios.",
        "referenceMonth" to "Selecione o mês específico do cálculo no formato AAAA-MM, por exemplo 2026-10. O cronograma usa apenas o total desse mês; mês ausente não vira zero.",
        "scheduleMonth" to "Informe o mês deste período no formato AAAA-MM. Cada mês deve aparecer uma única vez. Não será feita projeção automática de meses não informados.",
        "scheduleAmount" to "Informe o total real previsto para este mês do contrato. Não repita o mesmo valor como mensal fixo ou anual. O cálculo usará somente o mês de referência escolhido.",
        "financingInterest" to "Copie os juros do demonstrativo da parcela para o mês do cálculo. Informe 0 somente se não houver juros. Vazio significa desconhecido e deixa o custo econômico parcial.",
        "financingFees" to "Copie os encargos da parcela correspondentes ao mês do cálculo. Não repita juros nem despesas já lançadas. Juros + encargos não podem superar a parcela.",
        "ipva" to "Informe o IPVA anual do veículo. O cálculo divide por 12 e aplica sua parcela de uso profissional. Se estiver coberto pelo aluguel, marque a cobertura em vez de cobrar novamente.",
        "insurance" to "Informe o custo anual do seguro. O cálculo divide por 12 antes do rateio profissional. Se souber apenas o mensal, confira o equivalente anual do seu contrato; não some os dois.",
        "licensing" to "Informe o licenciamento anual. O valor é dividido por 12 e depois rateado pelo percentual profissional. Marque se já estiver incluído no aluguel.",
        "depreciation" to "Informe sua estimativa mensal de perda de valor do veículo. Não é uma saída de dinheiro naquele mês. No veículo alugado, o aluguel substitui a depreciação.",
        "otherFixed" to "Informe despesas fixas mensais ainda não incluídas nos outros campos. Não repita IPVA, seguro, aluguel, parcela, juros ou encargos já informados.",
        "share" to "Informe de 0 a 100 a parcela dos custos fixos atribuída ao trabalho. Por exemplo, 80 significa 80%. O rateio é aplicado uma única vez; não reduza previamente os valores anuais.",
        "preventive" to "Informe o valor de uma revisão preventiva. O cálculo é valor da revisão ÷ intervalo em km. Se a despesa não existir, declare 0; se não souber, deixe vazio.",
        "preventiveKm" to "Informe quantos quilômetros há entre as revisões. Deve ser positivo quando a revisão tiver custo. Se o custo declarado for 0, não é necessário intervalo.",
        "corrective" to "Informe uma reserva estimada em reais POR QUILÔMETRO para manutenção corretiva. Não é o valor mensal nem o valor de um reparo específico. Evite repetir reparos já cobertos em outro campo.",
        "tires" to "Informe o custo do conjunto de pneus usado no veículo. Dividimos esse total pela vida útil em km. Se já estiver coberto pelo aluguel, marque a cobertura.",
        "tireKm" to "Informe a vida útil prevista do conjunto em quilômetros. O custo por km é conjunto ÷ vida útil. Use valor positivo se os pneus tiverem custo.",
        "repairDescription" to "Descreva opcionalmente o reparo para lembrar a origem do valor. Não inclua aqui algo já contemplado na preventiva, na reserva corretiva ou no aluguel.",
        "repairs" to "Informe o valor dos outros reparos que ainda não foram incluídos. O rateio será valor ÷ quilômetros informados no campo seguinte. Não duplique uma mesma despesa.",
        "repairKm" to "Informe por quantos quilômetros deseja distribuir os reparos. Deve ser positivo quando houver valor a ratear. Custo declarado 0 dispensa esse intervalo.",
        "km" to "Informe os quilômetros profissionais do mês, incluindo busca e deslocamento de trabalho sem passageiro. Exclua uso pessoal. Esse total distribui os custos fixos e calcula o total variável mensal.",
        "worked" to "Informe todas as horas de trabalho do mês, incluindo espera profissional. Exclua pausas particulares. Custo por hora trabalhada = custo mensal ÷ horas trabalhadas.",
        "driven" to "Informe as horas em deslocamento profissional no mês, incluindo busca e deslocamento sem passageiro. Elas não podem superar as horas trabalhadas. Não acrescente espera parada.",
        "days" to "Informe quantos dias trabalhou no mês, até 31. Custo diário = custo mensal ÷ dias trabalhados. Use o mesmo período dos quilômetros e das horas."
    )

    /**
     * An unknown key is not an error: it falls back to a generic instruction about units, blank
     * and zero.
     */
    fun text(key: String): String =
        descriptions[key] ?: "Informe o valor solicitado, na unidade do campo. Deixe vazio se ainda não souber; informe 0 somente quando a despesa não existir."
}

@Composable
internal fun CriteriaHelpInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    helpKey: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Decimal,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    shape: Shape = MaterialTheme.shapes.extraSmall,
    zeroWhenBlank: Boolean = false,
    numericFormat: RefinedNumberFormat? = null
) {
    // All four states are remembered per helpKey, so reusing the composable for another key starts
    // hidden, with no dialog and a zero timer.
    var visible by remember(helpKey) { mutableStateOf(false) }
    // timer is a counter, not a duration: each increment restarts the LaunchedEffect below, so a
    // second focus within five seconds gets a fresh five-second window instead of being hidden by
    // the older one.
    var timer by remember(helpKey) { mutableIntStateOf(0) }
    // Remembers the last focus state so only a gain of focus, not every focus event, reopens the
    // hint.
    var wasFocused by remember(helpKey) { mutableStateOf(false) }
    var dialog by remember(helpKey) { mutableStateOf(false) }
    // Help text is resolved on each composition and its translation follows LocalAppLanguage, so a
    // language change updates both hint and dialog.
    val rawHelp = CriteriaHelp.text(helpKey)
    val help = UiStrings.translate(rawHelp, LocalAppLanguage.current)

    // Hides the short hint five seconds after each new focus.
    LaunchedEffect(timer) {
        // The initial key 0 launches the effect on first composition; this guard keeps that run
        // from doing anything.
        if (timer > 0) {
            delay(5000)
            visible = false
        }
    }

    // Focus handling sits on the shared modifier, so both field variants get the same hint
    // behaviour.
    val baseModifier = modifier
        .fillMaxWidth()
        .onFocusChanged { focus ->
            if (focus.isFocused && !wasFocused) {
                visible = true
                timer++
            }
            // Losing focus hides the hint at once, without waiting for the delay.
            if (!focus.isFocused) visible = false
            wasFocused = focus.isFocused
        }

    // Tapping the icon hides the short hint as it opens the dialog, so the tap does not leave the
    // hint showing under it.
    val icon: @Composable () -> Unit = {
        IconButton(
            onClick = {
                visible = false
                dialog = true
            }
        ) {
            CriteriaHelpIcon(label)
        }
    }

    // The hint slot is null when hidden, so the field gets no supporting-text row at all.
    val supporting: (@Composable () -> Unit)? = if (visible) {
        {
            // Takes the first sentence and fixes its ending: for floorHour this gives "Informe a
            // receita bruta mínima por hora do tempo total de busca e viagem."; a text with no ".
            // " is kept whole, with any trailing dots reduced to one.
            Text(
                text = help.substringBefore(". ").trimEnd('.') + "."
            )
        }
    } else {
        null
    }

    // Decimal fields go to NumericTextFieldR345; any other keyboard type uses a plain single-line
    // OutlinedTextField with that keyboard.
    if (keyboardType == KeyboardType.Decimal) {
        // Without an explicit numericFormat, the format is looked up from the label text, so the
        // field's format depends on its visible label.
        val format = numericFormat ?: NumericFieldRulesR345.format(label)
        NumericTextFieldR345(
            value = value,
            onValueChange = onValueChange,
            modifier = baseModifier,
            format = format,
            label = { Text(label) },
            enabled = enabled,
            textStyle = textStyle,
            shape = shape,
            trailingIcon = icon,
            supportingText = supporting
        )
    } else {
        val options = KeyboardOptions(keyboardType = keyboardType)
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(label) },
            supportingText = supporting,
            enabled = enabled,
            modifier = baseModifier,
            textStyle = textStyle,
            singleLine = true,
            shape = shape,
            keyboardOptions = options,
            trailingIcon = icon
        )
    }

    // The dialog sits outside the field branches, so both field kinds share it.
    if (dialog) {
        TimedFieldHelp(
            title = label,
            message = help,
            onDismiss = { dialog = false }
        )
    }
}

@Composable
internal fun CriteriaLivePreview(
    minKm: String,
    minHour: String,
    cost: String
) {
    // Each value is parsed on its own; a null result for any of them hides only the lines that
    // need it.
    val km = DriverCostBreakdownRules.number(minKm)
    val hour = DriverCostBreakdownRules.number(minHour)
    val operational = DriverCostBreakdownRules.number(cost)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = "Prévia automática · valores em edição",
            style = MaterialTheme.typography.titleSmall
        )

        if (hour != null) {
            // Per-minute floor is the hourly floor over 60: 30.00 per hour gives 0.5, passed to
            // costMoney with 4 as its second argument.
            Text(
                text = "Piso por minuto: ${costMoney(hour / 60.0, 4)} · hora ÷ 60",
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Balance is floor minus cost, for example 2.00 − 0.85 = 1.15 per km; it goes negative
        // when the cost exceeds the floor, and the prompt replaces it until both values parse.
        if (km != null && operational != null) {
            Text(
                text = "Saldo no piso por km: ${DisplayAmounts.money(km - operational)} · piso bruto − custo",
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Text(
                text = "Informe seu custo por km para visualizar o saldo no piso.",
                style = MaterialTheme.typography.bodySmall
            )
        }

        Text(
            text = "É uma referência pelos limites digitados, não o resultado de uma corrida. Use Salvar critérios para aplicar.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
internal fun CriteriaHelpIcon(label: String) {
    // Only the exact code "en" switches the icon's content description to English; every other
    // language gets the Portuguese one.
    val english = LocalAppLanguage.current == "en"
    Icon(Icons.Outlined.HelpOutline, if (english) "Help: $label" else "Ajuda: $label", Modifier.size(20.dp))
}

/**
 * The full help text of a field. It closes on its button, or by itself after a while, like the
 * short hint under the field.
 */
@Composable
internal fun TimedFieldHelp(title: String, message: String, onDismiss: () -> Unit) {
    val english = LocalAppLanguage.current == "en"
    // Keyed on title and message, so a change of either restarts the 15-second countdown;
    // onDismiss then runs as if Close were pressed.
    LaunchedEffect(title, message) {
        delay(15000)
        onDismiss()
    }
    // Outside taps and the Close button both call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(if (english) "Close" else "Fechar") } },
        title = { Text(title) },
        text = { Text(message) }
    )
}
