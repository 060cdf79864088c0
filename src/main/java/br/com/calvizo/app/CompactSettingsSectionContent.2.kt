package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Opt-in needed for FlowRow, which lets the style chips wrap onto extra lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.CompactSettingsSectionContent(
    copilotAllowed: Boolean,
    prefs: SharedPreferences,
    carVoiceOn: MutableState<Boolean>,
    languageChoice: MutableState<String>,
    carVoiceStyle: MutableState<String>
) {
    Text("Leitura dos indicadores do cartão", style = MaterialTheme.typography.titleMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(            modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) { PremiumLabel { Text("Voz no carro") } }
        // Shown as on only while copilot is allowed, but the saved choice is left untouched when
        // access is lost, so it returns once access comes back.
        Switch(checked = carVoiceOn.value && copilotAllowed, onCheckedChange = { carVoiceOn.value = it; prefs.edit().putBoolean("car_voice_enabled", it).apply() }, enabled = copilotAllowed)
    }
    Text(localized(languageChoice, "Estilo do copiloto", "Copilot style"), fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The id, not the localized label, is what gets compared and saved, so a stored style
        // stays valid when the language changes.
        listOf("objective" to localized(languageChoice, "Objetivo", "Objective"), "partner" to localized(languageChoice, "Parceiro", "Partner"), "together" to localized(languageChoice, "Tamo junto", "Together")).forEach { (id, label) ->
            // The style is only changed and saved when the plan currently grants copilot access.
            FilterChip(selected = carVoiceStyle.value == id, onClick = { if (EffectiveAccessRuntime.allows("copilot")) { carVoiceStyle.value = id; configure(prefs, "car_voice_style", id) } }, label = { Text(label) }, enabled = copilotAllowed)
        }
    }
    CopilotVoiceSettings(copilotAllowed)
    if (!copilotAllowed) SettingsHint("Copiloto disponível conforme o acesso do seu plano.")
}
