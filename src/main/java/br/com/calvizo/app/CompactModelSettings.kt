/*
 * Shows a model chooser under a localized heading, then a LearnMoreBox about basic and Premium
 * customization. The "original" model is always enabled; other models are enabled only when
 * appearanceAllowed is true. A pick is stored in modelChoice and persisted under "overlay_model".
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class CompactModelSettings(
    private val appearanceAllowed: Boolean,
    private val prefs: SharedPreferences,
    private val languageChoice: MutableState<String>,
    private val modelChoice: MutableState<String>,
    private val notice: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(localized(languageChoice, "Modelos compactos", "Compact models"), fontWeight = FontWeight.SemiBold)
        // Enabling uses the flag captured at construction, while onSelect asks
        // EffectiveAccessRuntime at tap time, so an enabled non-original key can still be refused
        // and only set the notice.
        SettingsChoice(
            label = "Modelo do semáforo",
            options = Appearance.models.toList(),
            selected = modelChoice.value,
            lockedOption = { it != "original" },
            enabledForOption = { it == "original" || appearanceAllowed },
            onSelect = { key ->
                if (key != "original" &&
                    !EffectiveAccessRuntime.allows("appearance")
                ) {
                    notice.value = "O Original é gratuito. Os demais modelos são Premium."
                } else {
                    modelChoice.value = key
                    // Only this branch persists, so a refused pick leaves both modelChoice and the
                    // stored value unchanged.
                    configure(prefs, "overlay_model", key)
                }
            },
        )
        LearnMoreBox(
            "Básico e personalização Premium",
            "Basic and Premium customization",
        ) {
            // The lambda from LearnMoreContent is invoked with this box's receiver, so its content
            // renders inside the box.
            LearnMoreContent(languageChoice)(this)
        }
    }
}
