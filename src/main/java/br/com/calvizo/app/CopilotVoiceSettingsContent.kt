/*
 * Renders the car voice settings block: a hint line, a switch row, a menu entry for the Copilot
 * page and a parking reminder, with each text picked by localized from the shared language choice.
 * The switch reads and writes the shared carVoiceOn state and also saves it to SharedPreferences,
 * so the setting outlives the screen. The menu entry changes the route by assigning to
 * currentPage, which is delegated to the navigation state passed in.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.sp

internal class CopilotVoiceSettingsContent(
    private val page: NativeNavigationState,
    private val languageChoice: MutableState<String>,
    private val copilotAllowed: Boolean,
    private val prefs: SharedPreferences,
    private val carVoiceOn: MutableState<Boolean>,
) {
    // Current route, backed by the shared navigation state.
    private var currentPage: String by page

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            localized(
                languageChoice,
                "Lê os indicadores de uma nova oferta.",
                "Reads selected metrics for a new offer.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With weight 1f, the label row takes all the width the switch leaves, which pushes
            // the switch to the end of the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Top,
            ) {
                PremiumLabel(
                    content = PremiumLabelContent(languageChoice = languageChoice),
                )
            }
            // The switch shows on only when the saved state is on and Copilot is allowed. With
            // copilotAllowed false it is shown off and disabled, so a stored true stays stored but
            // can't be seen or changed here.
            Switch(
                checked = carVoiceOn.value && copilotAllowed,
                onCheckedChange = {
                    setCarVoiceEnabled(
                        prefs = prefs,
                        carVoiceOn = carVoiceOn,
                        enabled = it,
                    )
                },
                enabled = copilotAllowed,
            )
        }
        // Given to accessibility services as the state description of the menu entry below.
        val openDescription = localized(
            languageChoice,
            "Abrir configurações do Copiloto",
            "Open Copilot settings",
        )
        RefinedMenu(
            label = localized(languageChoice, "Voz do Copiloto", "Copilot voice"),
            icon = Icons.Outlined.RecordVoiceOver,
            modifier = Modifier.semantics { stateDescription = openDescription },
            level = MenuLevel.SECONDARY,
            onClick = { currentPage = "copiloto" },
        )
        Text(
            localized(languageChoice, "Teste o áudio com o veículo parado.", "Test audio while parked."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }

    private fun setCarVoiceEnabled(
        prefs: SharedPreferences,
        carVoiceOn: MutableState<Boolean>,
        enabled: Boolean,
    ) {
        // The state is set before the write so the switch redraws at once. apply() updates the
        // in-memory preferences right away and writes to disk in the background, so the UI does
        // not wait for the disk.
        carVoiceOn.value = enabled
        prefs.edit().putBoolean("car_voice_enabled", enabled).apply()
    }
}

/** The label beside the car voice switch, in the language chosen on the page. */
private fun PremiumLabelContent(languageChoice: MutableState<String>): @Composable () -> Unit = {
    Text(localized(languageChoice, "Voz no carro", "Car voice"))
}
