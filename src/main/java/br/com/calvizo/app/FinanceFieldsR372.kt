package br.com.calvizo.app

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue

/** Date field in the Brazilian DD/MM/AAAA form; typing is masked by FinanceDateR372.edit, keeping the cursor. */
@Composable
internal fun FinanceDateField(value: TextFieldValue, onChange: (TextFieldValue) -> Unit, english: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = { next ->
            val edit = FinanceDateR372.edit(next.text, next.selection.start, next.selection.end)
            onChange(TextFieldValue(edit.text, TextRange(edit.start, edit.end)))
        },
        label = { Text(if (english) "Date (DD/MM/YYYY)" else "Data (DD/MM/AAAA)") },
        modifier = modifier.testTag("finance-date"),
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** Amount field in the app's money format; FinanceMoneyR325.parse checks the text on save. */
@Composable
internal fun MoneyTextField(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, label: String, labelHint: String = label, testTag: String = "money") {
    NumericTextFieldR345(
        value, onChange, modifier.testTag(testTag), RefinedNumberFormat.MONEY,
        label = { Text(label) },
        supportingText = if (labelHint != label) ({ Text(labelHint) }) else null,
    )
}
