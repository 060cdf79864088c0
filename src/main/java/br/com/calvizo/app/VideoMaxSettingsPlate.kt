/*
 * Draws the recording settings: an audio toggle, a divider, a loop toggle and, only while looping
 * is on, a row of retention buttons. Current values are read from s, and every change is only
 * reported through onSound, onLoop or onRetention. The caller must therefore update s and
 * recompose before a new value shows. A false settingsEnabled disables all of these controls
 * together.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class VideoMaxSettingsPlate(
    private val s: VideoMaxStateR370,
    private val settingsEnabled: Boolean,
    private val onSound: (Boolean) -> Unit,
    private val metal: AluminiumVisual.Metal,
    private val onLoop: (Boolean) -> Unit,
    private val muted: Color,
    private val onRetention: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            VmToggle("Gravar áudio", "Usa o microfone do celular", s.sound, settingsEnabled, onSound)
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = metal.line.copy(.30f))
            VmToggle("Gravação em ciclo", "", s.looping, settingsEnabled, onLoop)
            // The retention header, buttons and caption are composed only while s.looping is true.
            // Switching looping off removes them, but s.retention keeps its value.
            if (s.looping) {
                Spacer(Modifier.height(12.dp)); VmText("MANTER OS ÚLTIMOS", 10, muted, FontWeight.Bold); Spacer(Modifier.height(8.dp))
                // Each entry in TripCameraRules.retentionMinutes gets one equal-width button. A
                // button is marked active only when its value equals s.retention, so a retention
                // value missing from that list leaves no button active.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) { TripCameraRules.retentionMinutes.forEach { minutes -> VmButton(minutes.toString(), null, { onRetention(minutes) }, settingsEnabled, s.retention == minutes, strong = true, modifier = Modifier.weight(1f)) } }
                Spacer(Modifier.height(7.dp)); VmText("Minutos · substituição automática", 10, muted)
            }
        }
    }
}
