/*
 * Composable switch for the interface sound that keeps a local copy of the stored preference and
 * writes every change through InterfaceSound.setEnabled. compact selects an icon-only toggle.
 * Otherwise a full-width button shows an icon and a label. Text is in English when
 * LocalAppLanguage is "en" and in Portuguese for any other value.
 */
@file:JvmName("InterfaceSoundKt")

package br.com.calvizo.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun InterfaceSoundToggle(compact: Boolean = false) {
    val context = LocalContext.current
    val english = LocalAppLanguage.current == "en"
    // Read from preferences once, when first composed, so changes made elsewhere while this stays
    // composed are not picked up.
    var enabled by remember { mutableStateOf(InterfaceSound.enabled(context)) }
    if (compact) {
        IconToggleButton(
            checked = enabled,
            onCheckedChange = { next ->
                enabled = next
                InterfaceSound.setEnabled(context, next)
            }
        ) {
            Icon(
                imageVector = if (enabled) Icons.Outlined.VolumeUp else Icons.Outlined.VolumeOff,
                contentDescription = if (english) {
                    // The description names the action a tap performs, which is the opposite of
                    // the current state.
                    if (enabled) "Turn interface sound off" else "Turn interface sound on"
                } else {
                    if (enabled) "Desligar som da interface" else "Ligar som da interface"
                },
                modifier = Modifier.size(22.dp)
            )
        }
    } else {
        // The click flips the local state first, so setEnabled receives the new value.
        DriveMaxOutlinedButton(
            onClick = {
                enabled = !enabled
                InterfaceSound.setEnabled(context, enabled)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The icon has no description because the label text next to it carries the meaning.
            Icon(
                imageVector = if (enabled) Icons.Outlined.VolumeUp else Icons.Outlined.VolumeOff,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (english) {
                    if (enabled) "Interface sound on" else "Interface sound off"
                } else {
                    if (enabled) "Som da interface ligado" else "Som da interface desligado"
                }
            )
        }
    }
}
