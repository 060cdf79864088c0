/*
 * Shows a settings card that turns offer-card capture on or off and stores the choice in the
 * private "drivemax" SharedPreferences. The switch and status line are Compose state, seeded from
 * those preferences and kept in step by a change listener, so any write to those keys shows up
 * here. Turning the switch on only raises a confirmation dialog, and the flag is written through
 * change once the user accepts. Turning it off writes at once, and every write also bumps a
 * consent revision counter.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun OfferCaptureSettings() {
    val context = LocalContext.current
    // Capture is only offered from API 34 upward. Below that the switch is disabled and drawn off,
    // even if the stored flag is true.
    val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    val prefs = remember(context) { context.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    var enabled by remember { mutableStateOf(prefs.getBoolean("offer_capture_enabled", false)) }
    var status by remember { mutableStateOf(prefs.getString("offer_capture_status", "").orEmpty()) }
    var confirm by remember { mutableStateOf(false) }
    // Keyed on prefs so the listener is registered again if the preferences object changes, and
    // removed when the card leaves composition so it does not outlive it.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "offer_capture_status") status = prefs.getString(key, "").orEmpty()
            if (key == "offer_capture_enabled") enabled = prefs.getBoolean(key, false)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Salvar cartões no celular", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Switch(
                    enabled && supported,
                    { it -> if (it) confirm = true else change(prefs, false) { enabled = it } },
                    Modifier.semantics { contentDescription = "Salvar cartões no celular" },
                    enabled = supported,
                )
            }
            // The destination text depends on API 29. For example, API 28 shows the app-local
            // folder that uninstalling removes, while API 29 and later show the shared images
            // path.
            Text(
                if (Build.VERSION.SDK_INT >= 29) "Destino: Imagens / DriveMax / Capturas." else "Destino: pasta DriveMax/Capturas na área local do aplicativo; removida ao desinstalar.",
                style = MaterialTheme.typography.bodySmall,
            )
            LearnMoreBox("capturas locais", "local captures") {
                Text("O DriveMax apenas guarda capturas no celular. Não envia a nenhum servidor e não substitui sua decisão.")
            }
            if (!supported) Text("Indisponível neste Android. A leitura por texto continua funcionando normalmente.", style = MaterialTheme.typography.bodySmall)
            // A blank or missing status hides this line entirely.
            status.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            OfferCaptureCatalogue()
        }
    }
    // Dismissing the dialog, whether by tapping outside or by "Agora não", only clears confirm and
    // leaves the stored flag untouched.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton({ change(prefs, true) { enabled = it }; confirm = false }) { Text("Entendi") } },
        dismissButton = { TextButton({ confirm = false }) { Text("Agora não") } },
        title = { Text("Capturar cartões de oferta?") },
        text = {
            Text("Somente por sua ação, o DriveMax procura no app Uber ativo a parte do cartão que contém ganho, distância e tempo. A imagem recortada fica no local acima, não é enviada a servidores e não contém os campos de fila do Uber. Você pode mudar isso aqui ou desinstalar o app.")
        },
    )
}

private fun change(prefs: SharedPreferences, value: Boolean, update: (Boolean) -> Unit) {
    // A missing counter reads as 0, so the first change stores 1, and every later toggle, on or
    // off, adds one.
    val revision = prefs.getLong("offer_capture_consent_revision", 0) + 1
    prefs.edit().putBoolean("offer_capture_enabled", value).putLong("offer_capture_consent_revision", revision).apply()
    // apply writes asynchronously, so the caller's state is set here directly rather than waiting
    // for the listener, which later sets the same value.
    update(value)
}
