/*
 * A Compose outlined text field for numeric input that shows a formatted value when unfocused and
 * an editable raw buffer while focused. Each keystroke goes through NumericFieldRulesR345.edit,
 * which yields a canonical string or null to reject it. Accepted canonical values are passed to
 * onValueChange and remembered as emitted. When focus is gained, or value changes from outside
 * while focused, the buffer is rebuilt with begin and the cents mode is chosen by usesCents. In
 * HOURS format, a value that fails invalidHourField forces the error state and a localized hint.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

@Composable
fun NumericTextFieldR345(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    format: RefinedNumberFormat = RefinedNumberFormat.DECIMAL,
    label: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current,
    shape: Shape = RoundedCornerShape(12.dp),
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    maximumCanonicalLength: Int = Int.MAX_VALUE,
    isError: Boolean = false,
    supportingText: @Composable (() -> Unit)? = null
) {
    // Only the exact code "en" selects English; it drives the unfocused display, the hours hint
    // and the money mask.
    val english = LocalAppLanguage.current == "en"
    var focused by remember { mutableStateOf(false) }
    var cents by remember { mutableStateOf(false) }
    var buffer by remember { mutableStateOf(value) }
    // Last canonical value this field sent out, so an incoming value can be told apart from its
    // own echo.
    var emitted by remember { mutableStateOf(value) }

    // Resync the edit buffer when the value changes from outside while focused.
    LaunchedEffect(value, format) {
        // When value equals emitted it is this field's own edit coming back, and rebuilding would
        // overwrite the raw text the user is typing.
        if (focused && value != emitted) {
            cents = NumericFieldRulesR345.usesCents(value, format)
            buffer = NumericFieldRulesR345.begin(value, format, cents)
        }
        // Updated even when unfocused so the next comparison is against the latest value.
        emitted = value
    }

    val display = if (focused) buffer else NumericFieldRulesR345.display(value, format, english)
    val invalidHours = format == RefinedNumberFormat.HOURS && NumericInputFormatsR335.invalidHourField(value)

    OutlinedTextField(
        value = display,
        onValueChange = { raw ->
            val canonical = NumericFieldRulesR345.edit(raw, format, cents) ?: return@OutlinedTextField
            if (canonical.length > maximumCanonicalLength) return@OutlinedTextField
            buffer = raw
            emitted = canonical
            onValueChange(canonical)
        },
        modifier = modifier
            .heightIn(min = 52.dp)
            .onFocusChanged { state ->
                if (state.isFocused && !focused) {
                    cents = NumericFieldRulesR345.usesCents(value, format)
                    buffer = NumericFieldRulesR345.begin(value, format, cents)
                    emitted = value
                }
                focused = state.isFocused
            },
        enabled = enabled,
        singleLine = singleLine,
        textStyle = textStyle.copy(fontSize = textStyle.fontSize.takeIf { it.isSp }?.value?.coerceAtLeast(16f)?.sp ?: 16.sp),
        label = label,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        isError = isError || invalidHours,
        supportingText = if (invalidHours) {
            {
                Text(
                    if (english) "Enter valid hours and minutes (00–59)." else "Informe horas e minutos válidos (00–59)."
                )
            }
        } else supportingText,
        visualTransformation = if (focused && cents) RefinedMoneyMaskR335(english) else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        shape = shape
    )
}
