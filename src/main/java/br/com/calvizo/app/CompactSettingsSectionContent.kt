/*
 * Builds two parts of a compact settings screen: one picks which extra metrics the overlay card
 * shows and how they are presented, and the other sets the car voice and copilot style. The caller
 * owns the state, passed in as MutableState and SnapshotStateList values. Each handler updates
 * that state and then writes the matching SharedPreferences key, so the screen and the stored
 * settings change together. Access flags decide which controls are active; when a choice is
 * refused, a message is put in notice instead.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CompactSettingsSectionContent(
    appearanceAllowed: Boolean,
    prefs: SharedPreferences,
    customAccess: AccessCustomization,
    modelChoice: MutableState<String>,
    presentationMode: MutableState<String>,
    notice: MutableState<String>,
    showReason: MutableState<Boolean>,
    summaryMetrics: SnapshotStateList<String>,
    languageChoice: MutableState<String>,
    metrics: SnapshotStateList<String>
) {
    // With the trio model and appearance access, TrioMetricSettings takes over the whole section.
    // Otherwise the metric list comes from the chosen model, or from "original" when appearance is
    // not allowed, whatever model is stored.
    if (modelChoice.value == "trio" && appearanceAllowed) {
        TrioMetricSettings(prefs)
    } else {
        val availableMetrics = OverlayMetricPolicy.available(
            if (appearanceAllowed) modelChoice.value else "original"
        )
        // Used only in the hint text. For example, a plan limit of 5 with 3 available metrics
        // gives "Escolha de 1 a 3".
        val metricOptionLimit = minOf(customAccess.metricLimit, availableMetrics.size)
        LearnMoreBox(
            "informações fixas do semáforo",
            "fixed traffic-light metrics"
        ) {
            Text("É a verde com amarelo e a vermelha crítica. Elas são automáticas e não podem ser editadas.")
            Text("Não dependem do seu estilo: mudam somente a velocidade na via.")
        }
        if (!appearanceAllowed) {
            SettingsHint("Básico: até 3 cálculos adicionais. Sua seleção anterior fica salva.")
        }
        // The delegated var reads and writes presentationMode directly, so a change here also
        // reaches the caller's state.
        var selectedPresentation by presentationMode
        PresentationModeSelector(selectedPresentation) { mode ->
            if (mode == "full" && !appearanceAllowed) {
                notice.value = "A exibição completa está disponível no Premium."
            } else {
                selectedPresentation = mode
                configure(prefs, "presentation_mode", mode)
            }
        }
        PremiumLabel {
            Text(
                "Exibição completa: todos os cálculos compatíveis, dependendo do modelo.",
                modifier = Modifier.testTag(DriveMaxTestTags.PREMIUM_DETAIL),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        SettingsHint("A mesma seleção vale para o cartão e a voz, sem repetir dados fixos.")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Exibir motivo da avaliação", modifier = Modifier.weight(1f))
            // Updates the shared state first, then stores the flag under "overlay_show_reason".
            Switch(showReason.value, { value ->
                showReason.value = value
                prefs.edit().putBoolean("overlay_show_reason", value).apply()
            })
        }
        // Full mode shows only a description and gives no per-metric controls. Without appearance
        // access the text says three metrics are active.
        if (selectedPresentation == "full") {
            Text(
                if (appearanceAllowed) "Todos os indicadores adicionais disponíveis neste modelo."
                else "Três indicadores ativos; seleção completa preservada.",
                fontSize = 12.sp
            )
        } else if (selectedPresentation == "summary") {
            Text("Escolha exatamente dois indicadores:", fontSize = 12.sp)
            // Each of the two summary slots gets its own button and dropdown. Each dropdown's open
            // state is remembered under "summary-metric" and the slot index.
            repeat(2) { slot ->
                val expanded = rememberCollapsedMenu("summary-metric", slot)
                Box(contentAlignment = Alignment.TopStart) {
                    DriveMaxOutlinedButton(onClick = { expanded.value = true }) {
                        // When the list has no entry for this slot, the button shows "gauge" for
                        // slot 0 and "time" for slot 1. This fallback is only displayed, never
                        // saved.
                        val key = summaryMetrics.getOrElse(slot) { if (slot == 0) "gauge" else "time" }
                        Text(
                            "${slot + 1}: ${DisplayPreferences.label(key, languageChoice.value)}",
                            textAlign = TextAlign.Center
                        )
                    }
                    DropdownMenu(
                        expanded.value,
                        { expanded.value = false }
                    ) {
                        availableMetrics.forEach { key ->
                            DropdownMenuItem(
                                { Text(DisplayPreferences.label(key, languageChoice.value)) },
                                {
                                    // Replaces this slot's key, then saves the whole two-slot list
                                    // so both slots stay in step in prefs.
                                    summaryMetrics.apply { set(slot, key) }
                                    OverlayMetricPolicy.persistSummaryMetrics(
                                        prefs,
                                        summaryMetrics.toList()
                                    )
                                    // The menu closes only after the choice has been saved.
                                    expanded.value = false
                                }
                            )
                        }
                    }
                }
            }
        } else {
            Text(
                "Escolha de 1 a $metricOptionLimit indicadores adicionais.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            availableMetrics.forEach { key ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        DisplayPreferences.label(key, languageChoice.value),
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp
                    )
                    // Each row asks OverlayMetricPolicy.metrics for the custom selection built
                    // from the joined list and the plan limit. The checkbox reflects that result,
                    // not the raw list.
                    val current = OverlayMetricPolicy.metrics(
                        modelChoice.value,
                        "custom",
                        metrics.joinToString(","),
                        null,
                        customAccess.metricLimit
                    )
                    val checked = key in current
                    // The selection is computed again at click time, so the limit check uses the
                    // list as it is when the box is tapped.
                    Checkbox(checked, { selected ->
                        val currentSelection = OverlayMetricPolicy.metrics(
                            modelChoice.value,
                            "custom",
                            metrics.joinToString(","),
                            null,
                            customAccess.metricLimit
                        )
                        // A new pick is refused once the selection already holds the limit.
                        val selectionAtLimit =
                            selected && key !in currentSelection &&
                                    currentSelection.size >= customAccess.metricLimit
                        // At the limit, a new pick leaves the selection unchanged. Otherwise
                        // DisplayPreferences.allowMetricUpdate decides the new list.
                        val limited = if (selectionAtLimit) {
                            currentSelection
                        } else {
                            DisplayPreferences.allowMetricUpdate(
                                currentSelection,
                                key,
                                selected
                            )
                        }
                        // A pick counts as rejected whenever the key is missing from the result,
                        // whether the cap above or allowMetricUpdate left it out. For example,
                        // with a limit of 3 and a, b, c chosen, checking d gives limited = [a, b,
                        // c], shows "Escolha até 3 cálculos." and saves nothing. Unchecking is
                        // never rejected.
                        val rejected = selected && key !in limited
                        if (rejected) {
                            notice.value = "Escolha até ${customAccess.metricLimit} cálculos."
                        } else {
                            // The shared list is replaced in place with clear and addAll, so its
                            // observers recompose, and then the new list is stored.
                            metrics.clear()
                            metrics.addAll(limited)
                            persistMetrics(metrics, prefs)
                        }
                    })
                }
            }
        }
    }
}

/**
 * Voice settings: a car voice switch, a copilot style choice and CopilotVoiceSettings, all
 * governed by copilotAllowed.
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
        // The switch shows as on only when the stored flag is on and copilot is allowed. It is
        // disabled without access, and each toggle is stored under "car_voice_enabled".
        Switch(checked = carVoiceOn.value && copilotAllowed, onCheckedChange = { carVoiceOn.value = it; prefs.edit().putBoolean("car_voice_enabled", it).apply() }, enabled = copilotAllowed)
    }
    Text(localized(languageChoice, "Estilo do copiloto", "Copilot style"), fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each pair holds the style id that is saved and compared, and a label in the current
        // language.
        listOf("objective" to localized(languageChoice, "Objetivo", "Objective"), "partner" to localized(languageChoice, "Parceiro", "Partner"), "together" to localized(languageChoice, "Tamo junto", "Together")).forEach { (id, label) ->
            // The style is only changed and saved when the plan currently grants copilot access.
            FilterChip(selected = carVoiceStyle.value == id, onClick = { if (EffectiveAccessRuntime.allows("copilot")) { carVoiceStyle.value = id; configure(prefs, "car_voice_style", id) } }, label = { Text(label) }, enabled = copilotAllowed)
        }
    }
    // Receives the same access flag, so its controls follow the plan as well.
    CopilotVoiceSettings(copilotAllowed)
    // This hint appears only when copilot access is missing.
    if (!copilotAllowed) SettingsHint("Copiloto disponível conforme o acesso do seu plano.")
}

/** Presentation of the signal card: the chosen metrics, a two-metric summary or all of them. */
@Composable
private fun PresentationModeSelector(selected: String, onSelect: (String) -> Unit) {
    // Only the code "en" gives English labels; any other language gets the Portuguese text.
    val english = LocalAppLanguage.current == "en"
    SettingsChoice(
        if (english) "Card display" else "Exibição do cartão",
        listOf(
            "custom" to (if (english) "My selection" else "Minha seleção"),
            "summary" to (if (english) "Summary" else "Resumo"),
            "full" to (if (english) "Full" else "Completa")
        ),
        OfferPresentation.mode(selected),
        onSelect = onSelect
    )
}

/** Stores the card's metrics, comma separated, as OverlayMetricPolicy reads them. */
private fun persistMetrics(metrics: List<String>, prefs: SharedPreferences) {
    // SharedPreferences apply updates memory at once and writes to disk in the background, so the
    // tap handler does not block.
    prefs.edit().putString("overlay_metrics", metrics.joinToString(",")).apply()
}

/** Stores the two summary metrics, comma separated, as OverlayMetricPolicy.summary reads them. */
private fun OverlayMetricPolicy.persistSummaryMetrics(prefs: SharedPreferences, metrics: List<String>) {
    // Stored with the same apply call and comma joining as the custom metrics, but under
    // "summary_metrics".
    prefs.edit().putString("summary_metrics", metrics.joinToString(",")).apply()
}
