/*
 * Shows a dialog that estimates the cost of a trip and can open directions between two places.
 * RoutePlanningPanel holds the form fields as text state and passes each MutableState into
 * RoutePlanningPanelContent, which reads and writes them. calculate checks the fields by running
 * estimate, then sets the calculated flag and the notice text. While that flag is true, the panel
 * runs the estimate again on every recomposition. openNavigation builds a directions URL and
 * stores the callback's result in the same notice state.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.Locale

@Composable
fun RoutePlanningPanel(
    costPerKm: Double,
    onDismiss: () -> Unit,
    onOpenRoute: (String) -> String?,
    location: @Composable () -> Unit = {},
) {
    // Only the exact value "en" selects English; any other language value counts as not English.
    val isEnglish = LocalAppLanguage.current == "en"
    // Fields keep the raw text the user typed and survive configuration changes; they are turned
    // into numbers only when the estimate runs.
    val origin = rememberSaveable { mutableStateOf("") }
    val destination = rememberSaveable { mutableStateOf("") }
    val distance = rememberSaveable { mutableStateOf("") }
    val duration = rememberSaveable { mutableStateOf("") }
    val consumption = rememberSaveable { mutableStateOf("") }
    val fuelPrice = rememberSaveable { mutableStateOf("") }
    val tolls = rememberSaveable { mutableStateOf("") }
    // The calculated flag is saveable, so the estimate is rebuilt after recreation, but the notice
    // uses plain remember and is lost.
    val calculated = rememberSaveable { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val originRequester = remember { BringIntoViewRequester() }
    val originFieldRequester = remember { FocusRequester() }
    val routeIntentScope = rememberCoroutineScope()
    // Invalid input after a calculation simply hides the estimate.
    val estimate = runCatching {
        // This reads the field states, so editing a field after a calculation recomposes the panel
        // and refreshes the estimate.
        if (calculated.value) {
            estimate(costPerKm, distance, duration, tolls, consumption, fuelPrice)
        } else {
            null
        }
    }.getOrNull()

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 4.dp) {
            RoutePlanningPanelContent(
                originFocus = originFieldRequester,
                routeTop = originRequester,
                origin = origin,
                calculated = calculated,
                distance = distance,
                minutes = duration,
                tolls = tolls,
                destination = destination,
                onOpenRoute = onOpenRoute,
                costPerKm = costPerKm,
                english = isEnglish,
                consumption = consumption,
                fuelPrice = fuelPrice,
                result = estimate,
                shortcutScope = routeIntentScope,
                onDismiss = onDismiss,
                notice = error,
                location = location,
            )
        }
    }
}

/**
 * The notice takes whatever onOpenRoute returns, so a null return clears any earlier message. An
 * IllegalArgumentException from building the URL or from the callback shows its message instead.
 */
private fun openNavigation(
    onOpenRoute: (String) -> String?,
    origin: MutableState<String>,
    destination: MutableState<String>,
    error: MutableState<String?>
) {
    error.value = try {
        onOpenRoute(RouteCostRules.directionsUrl(origin.value, destination.value))
    } catch (e: IllegalArgumentException) {
        e.message
    }
}

/**
 * The field argument is the user-facing message carried by the exception, and calculate copies it
 * into the notice.
 */
private fun required(value: String, field: String): Double {
    return RouteCostRules.decimal(value) ?: throw IllegalArgumentException(field)
}

// Blank optional fields are left out of the estimate.
private fun optional(value: String, field: String): Double? {
    return if (value.isBlank()) null else required(value, field)
}

/**
 * Arguments go in the order distance, duration, cost per km, tolls, consumption, fuel price. Tolls
 * are required, so a blank tolls field fails and the user must enter 0.
 */
private fun estimate(
    costPerKm: Double,
    distance: MutableState<String>,
    duration: MutableState<String>,
    tolls: MutableState<String>,
    consumption: MutableState<String>,
    fuelPrice: MutableState<String>
) = RouteCostRules.estimate(
    required(distance.value, "Informe a distância em km."),
    optional(duration.value, "Revise o tempo em minutos."),
    costPerKm,
    required(tolls.value, "Informe os pedágios; use 0 quando não houver."),
    optional(consumption.value, "Revise o consumo em km/l."),
    optional(fuelPrice.value, "Revise o preço do litro.")
)

/**
 * The estimate runs here only to check the fields, and its result is discarded. For example,
 * distance "abc" gives no decimal and throws with "Informe a distância em km.", so calculated
 * becomes false and that text becomes the notice. Only IllegalArgumentException is caught.
 */
private fun calculate(
    costPerKm: Double,
    distance: MutableState<String>,
    duration: MutableState<String>,
    tolls: MutableState<String>,
    consumption: MutableState<String>,
    fuelPrice: MutableState<String>,
    calculated: MutableState<Boolean>,
    error: MutableState<String?>
) {
    try {
        estimate(costPerKm, distance, duration, tolls, consumption, fuelPrice)
        calculated.value = true
        error.value = null
    } catch (e: IllegalArgumentException) {
        calculated.value = false
        error.value = e.message
    }
}

@Composable
private fun RouteNumberField(label: String, value: String, tag: String, onChange: (String) -> Unit) {
    NumericTextFieldR345(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        format = when {
            // Labels are matched by their Portuguese prefix, so "Tempo (min)" selects MINUTES. Any
            // label that matches neither prefix gets its format from NumericFieldRulesR345.
            label.startsWith("Tempo") -> RefinedNumberFormat.MINUTES
            label.startsWith("Preço do litro") -> RefinedNumberFormat.DECIMAL
            else -> NumericFieldRulesR345.format(label)
        },
        label = { PremiumLabel { Text(label) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}

/**
 * Formats with two decimals using the pt-BR locale, which uses a comma as the decimal mark, so
 * 12.5 becomes "12,50".
 */
private fun routeNumber(value: Double): String =
    String.format(Locale.forLanguageTag("pt-BR"), "%.2f", value)
