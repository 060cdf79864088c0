/*
 * Shows a money-formatted numeric field for admin forms, forwarding edits to onChange only when
 * they fit within maxLength, and showing englishLabel instead of label when the app language is
 * "en".
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun AdminMoneyInputR349(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    maxLength: Int = Int.MAX_VALUE,
    enabled: Boolean = true,
    isError: Boolean = false,
    englishLabel: String? = null
) {
    // The filter is remembered per maxLength and onChange, and a longer candidate never reaches
    // onChange.
    NumericTextFieldR345(value, remember(maxLength, onChange) {
        { candidate: String ->
            if (candidate.length <= maxLength) onChange(candidate)
        }
    }, modifier, RefinedNumberFormat.MONEY, { Text(if (LocalAppLanguage.current == "en" && englishLabel != null) englishLabel else label, softWrap = false, maxLines = 1) }, enabled, true, DriveMaxFieldText, maximumCanonicalLength = maxLength, isError = isError)
}
