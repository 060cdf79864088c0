package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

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
    // Keying on helpKey resets hint, timer, focus and dialog state when the field is reused for
    // another help entry.
    var visible by remember(helpKey) { mutableStateOf(false) }
    var timer by remember(helpKey) { mutableIntStateOf(0) }
    var wasFocused by remember(helpKey) { mutableStateOf(false) }
    var dialog by remember(helpKey) { mutableStateOf(false) }
    val rawHelp = CriteriaHelp.text(helpKey)
    val help = UiStrings.translate(rawHelp, LocalAppLanguage.current)

    // Hides the short hint five seconds after each new focus.
    LaunchedEffect(timer) {
        if (timer > 0) {
            delay(5000)
            visible = false
        }
    }

    val baseModifier = modifier
        .fillMaxWidth()
        .onFocusChanged { focus ->
            if (focus.isFocused && !wasFocused) {
                visible = true
                timer++
            }
            if (!focus.isFocused) visible = false
            wasFocused = focus.isFocused
        }

    // The hint is hidden before the dialog opens, so the short and full texts never show together.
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

    val supporting: (@Composable () -> Unit)? = if (visible) {
        {
            // Only the first sentence is shown. "Valor mínimo. Usado no filtro" becomes "Valor
            // mínimo.", and text without ". " keeps one final period.
            Text(
                text = help.substringBefore(". ").trimEnd('.') + "."
            )
        }
    } else {
        null
    }

    if (keyboardType == KeyboardType.Decimal) {
        // Without an explicit format, the label selects the numeric rules, so renaming a label can
        // change the input format.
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

        // Each line is skipped while its input does not parse, so partial edits never crash the
        // preview.
        if (hour != null) {
            // 30 per hour shows as 0.5000 per minute.
            Text(
                text = "Piso por minuto: ${costMoney(hour / 60.0, 4)} · hora ÷ 60",
                style = MaterialTheme.typography.bodySmall
            )
        }

        if (km != null && operational != null) {
            // A minimum of 2.00 per km with a cost of 1.20 gives 0.80.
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
