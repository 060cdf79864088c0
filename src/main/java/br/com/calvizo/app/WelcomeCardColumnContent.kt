/*
 * Draws a welcome card: a brand badge beside a title and tagline, intro texts, an optional
 * promotional button, and the signup, permissions, login and continue actions. The title, body and
 * promo button come from the JSON slot when one is given; otherwise fixed Portuguese texts are
 * shown. The class only stores the slot, the ink color and the callbacks. Each button just calls
 * its callback, so the caller decides what navigation or state change follows.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import org.json.JSONObject

/**
 * ink is applied only to the promotional button's text color; the other buttons use their own
 * styling.
 */
internal class WelcomeCardColumnContent(
    private val slot: JSONObject?,
    private val onCommercialNavigate: (String) -> Unit,
    private val ink: Color,
    private val onSignup: () -> Unit,
    private val onSettings: () -> Unit,
    private val onLogin: () -> Unit,
    private val onContinue: () -> Unit
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        // The card lays out its own inner Column with 16dp padding and 12dp gaps instead of
        // relying on the receiving scope's arrangement.
        Column(
              modifier = Modifier.padding(16.dp),
              verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
              Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                DriveMaxBrandBadgeR320()
                // weight(1f) gives the text column whatever width the badge leaves, so a long slot
                // title wraps instead of pushing the badge off the row.
                Column(
                  modifier = Modifier.weight(1f),
                  verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                  // Slot texts come from the server and are shown as-is; fixed texts go through the localized Text.
                  if (slot != null) {
                    // optString returns an empty string for a missing key, so a slot without
                    // "title" shows a blank title rather than the fallback.
                    androidx.compose.material3.Text(text = slot.optString("title"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                  } else {
                    Text(text = "Boas-vindas ao DriveMax", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                  }
                  Text(text = "Seu parceiro nas corridas", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
              }
              if (slot != null) {
                 // Same rule as the title: a slot without "body" leaves this line empty instead of
                 // showing the default sentence.
                 androidx.compose.material3.Text(text = slot.optString("body"), style = MaterialTheme.typography.bodyMedium)
              } else {
                 Text(text = "Cadastre-se para usar o DriveMax. Depois, autorize as permissões necessárias no Android.", style = MaterialTheme.typography.bodyMedium)
              }
              Text(
                text = "Você controla as permissões. A leitura das ofertas é processada no seu aparelho.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
              )
              // Commercial Messaging Slot.
              val target = slot?.optString("target") ?: ""
              // The button needs a target that is a key of CommercialRules.targets and is not the
              // literal "none". A slot with target "none" hides the button even if that key is in
              // the map.
              if (CommercialRules.targets.containsKey(target) && target != "none") {
                 // When slot is null, btn is null too, and the blank check below hides the button,
                 // so no button ever appears without a label.
                 val btn = slot?.optString("button")
                 if (!btn.isNullOrBlank()) {
                    // The callback gets the target key, not the button label.
                    TextButton(
                       onClick = { onCommercialNavigate(target) },
                       colors = ButtonDefaults.textButtonColors(contentColor = ink),
                    ) { Text(text = btn, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                 }
              }

              DriveMaxButton(onClick = onSignup, modifier = Modifier.fillMaxWidth()) { Text("Cadastrar") }
              DriveMaxOutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("Abrir permissões do Android") }
              Text(
                text = "Leitura de tela · sobreposição · notificações · bateria",
                style = MaterialTheme.typography.bodySmall,
              )
              // SpaceBetween pins "Já tenho conta" to the left edge and "Continuar" to the right
              // edge.
              Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
              ) {
                TextButton(onClick = onLogin) { Text(text = "Já tenho conta") }
                TextButton(onClick = onContinue) { Text("Continuar") }
              }
            }
    }
}
