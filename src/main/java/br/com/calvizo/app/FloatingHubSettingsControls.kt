/*
 * Renders a settings row that toggles a floating shortcut and a button that asks the launcher to
 * pin a home-screen shortcut. The switch state starts from the stored setting and is then
 * refreshed by a preference listener that is tied to the composable's lifetime. A toggle is only
 * shown as changed when the store accepts it. Turning the shortcut on either shows it right away
 * or, without overlay permission, sends the user to the system permission screen. Pin-request
 * results are turned into a status line below the button, in English or Portuguese.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun FloatingHubSettingsControls(activity: Activity) {
    val context: Context = activity
    // The preferences object is fetched once and kept across recompositions, so the listener below
    // stays registered on the same instance.
    val preferences = remember { DriveMaxFloatingHubSettings.preferences(context) }
    // Any language code other than "en" falls back to the Portuguese strings.
    val english = LocalAppLanguage.current == "en"
    // This reads the stored value only on first composition; later changes arrive through the
    // listener.
    var enabled by remember { mutableStateOf(DriveMaxFloatingHubSettings.enabled(context)) }
    var pinMessage by remember { mutableStateOf<String?>(null) }
    // Keep the switch in sync when the setting is changed elsewhere.
    DisposableEffect(preferences) {
        // Changes to other keys are ignored, so unrelated preference writes do not cause a
        // recomposition.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != "enabled") return@OnSharedPreferenceChangeListener
            enabled = DriveMaxFloatingHubSettings.enabled(activity)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose stops the listener from writing to state after this composable
        // leaves the screen.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (english) "Floating DriveMax shortcut" else "Atalho flutuante DriveMax",
            modifier = Modifier.weight(1f),
        )
        Switch(
            checked = enabled,
            onCheckedChange = { wantsEnabled ->
                if (DriveMaxFloatingHubSettings.setEnabled(activity, wantsEnabled)) {
                    enabled = wantsEnabled
                    if (wantsEnabled) {
                        // The enabled setting is already stored at this point, so a missing
                        // overlay permission does not undo it.
                        if (Settings.canDrawOverlays(activity)) {
                            DriveMaxFloatingHubSettings.showFromVisibleActivity(activity)
                        } else {
                            // The "package:" URI opens the overlay permission screen for this app
                            // itself rather than the general list.
                            activity.startActivity(Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${activity.packageName}"),
                            ))
                        }
                    }
                }
            },
        )
    }
    // The language flag is a remember key, so the handler is rebuilt after a language change and
    // later messages come out in the current language.
    TextButton(
        onClick = remember(activity, english) {
            {
                // The callback receives one Result value, and each of the six cases below sets its
                // own message.
                DriveMaxPinnedShortcut.request(activity, R.drawable.drivemax_impulso_symbol) { result ->
                    when (result) {
                        DriveMaxPinnedShortcut.Result.REQUESTED ->
                            pinMessage = if (english) {
                                "Confirm the shortcut on your home screen."
                            } else {
                                "Confirme o atalho na tela inicial do Android."
                            }

                        DriveMaxPinnedShortcut.Result.ALREADY_PINNED ->
                            pinMessage = if (english) {
                                "DriveMax shortcut is already on your home screen."
                            } else {
                                "O atalho DriveMax já está na tela inicial."
                            }

                        DriveMaxPinnedShortcut.Result.IN_PROGRESS ->
                            pinMessage = if (english) {
                                "A shortcut request is already in progress."
                            } else {
                                "Já existe uma solicitação de atalho em andamento."
                            }

                        DriveMaxPinnedShortcut.Result.NOT_FOREGROUND ->
                            pinMessage = if (english) {
                                "Keep this screen open and try again."
                            } else {
                                "Mantenha esta tela aberta e tente novamente."
                            }

                        DriveMaxPinnedShortcut.Result.UNSUPPORTED ->
                            pinMessage = if (english) {
                                "Your launcher does not support this shortcut request."
                            } else {
                                "O launcher não permite solicitar esse atalho."
                            }

                        DriveMaxPinnedShortcut.Result.FAILED ->
                            pinMessage = if (english) {
                                "Unable to request the shortcut. Try again."
                            } else {
                                "Não foi possível solicitar o atalho. Tente novamente."
                            }
                    }
                }
            }
        },
    ) { Text(if (english) "Add to home screen" else "Adicionar à tela inicial") }
    // Nothing is shown until the first pin request reports back, and each new result replaces the
    // previous message.
    pinMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}
