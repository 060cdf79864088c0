package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import java.util.UUID

/**
 * The plain ride of route "lancamento" (no offer handed over): the five values the root evaluates
 * into [result], which is recorded as a completed manual ride in the owner's ledger (the guest's
 * when no one is signed in) before [onSaved].
 */
@Composable
internal fun ManualRideForm(
    prefs: SharedPreferences,
    owner: String?,
    result: TripResult,
    fields: List<MutableState<String>>,
    onSaved: () -> Unit,
) {
    val en = LocalAppLanguage.current == "en"
    val message = remember(owner) { mutableStateOf("") }
    RefinedTitle("Lançar corrida", "Add ride")
    val labels = listOf("Valor bruto" to "Gross amount", "Busca · km" to "Pickup · km", "Viagem · km" to "Trip · km",
        "Busca · min" to "Pickup · min", "Viagem · min" to "Trip · min")
    fields.zip(labels).forEachIndexed { index, (state, label) ->
        OutlinedTextField(state.value, { state.value = it; message.value = "" }, Modifier.fillMaxWidth().testTag("manual-ride-$index"),
            label = { Text(localized(en, label.first, label.second)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    }
    // The root's result is blank (grade "") while the values don't make a ride.
    val valid = result.grade.isNotBlank() && fields.all { it.value.replace(',', '.').toDoubleOrNull() != null }
    if (valid) RefinedCard {
        RefinedResult(localized(en, "Avaliação", "Assessment"), result.grade)
        RefinedResult(localized(en, "Repasse por km", "Payout per km"), DisplayAmounts.money(result.perKm))
        RefinedResult(localized(en, "Repasse por hora", "Payout per hour"), DisplayAmounts.money(result.perHour))
        RefinedResult(localized(en, "Líquido estimado", "Estimated net amount"), DisplayAmounts.money(result.estimatedBalance.takeIf { result.costConfigured }))
    }
    DriveMaxButton(onClick = {
        if (!valid) message.value = localized(en, "Oferta inválida.", "Invalid offer.")
        else {
            val saved = TripAccountingStore.save(prefs, owner,
                TripAccountingRules.Entry(UUID.randomUUID().toString(), result, true, System.currentTimeMillis(), "manual"))
            if (saved.ok) { fields.forEach { it.value = "" }; onSaved() } else message.value = failureText(en, saved.code)
        }
    }, modifier = Modifier.fillMaxWidth()) { Text(localized(en, "Confirmar e registrar", "Confirm and record")) }
    if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}
