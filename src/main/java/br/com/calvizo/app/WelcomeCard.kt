/*
 * Renders the welcome and post-registration cards, letting a commercial campaign slot from a
 * JSONObject override their text and colors. CommercialWelcomeTheme decides whether the slot is
 * live and derives background and ink colors from it. It then swaps the Material color scheme,
 * turns off aluminium mode, and passes the slot and ink to the card content. Both public cards
 * wrap their content in that theme and an AluminiumCard.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Keeps a clock state refreshed every second. The effect restarts when commercial changes and
 * stops when the theme leaves composition.
 */
@Composable
private fun CommercialWelcomeTheme(
    commercial: JSONObject?,
    content: @Composable (JSONObject?, Color) -> Unit,
) { val now = remember { mutableStateOf(CommercialRuntime.now()) }
    // Ticks the clock every second so the campaign window is re-evaluated while shown.
    LaunchedEffect(commercial) { while (true) { now.value = CommercialRuntime.now(); delay(1_000) } }
    // The slot is kept only when its app flag is true and CommercialRules.active returns true for
    // the current instant. A null instant, a missing flag or an inactive window all yield null, so
    // the default theme is used.
    val slot = commercial?.takeIf { it.optBoolean("app") && now.value?.let { instant -> CommercialRules.active(it.optBoolean("enabled"), it.optString("starts_at"), it.optString("ends_at"), instant) } == true }
    // A missing background string, or one that fails CommercialRules.color, falls back to the
    // surface color. Ink is then still derived from that surface color.
    val background = slot?.optString("background")?.takeIf(CommercialRules::color)?.let { Color(android.graphics.Color.parseColor(it)) } ?: MaterialTheme.colorScheme.surface
    val ink = if (slot != null) Color(commercialInk(background.toArgb())) else MaterialTheme.colorScheme.onSurface
    // Text roles are mapped to ink and surface roles to background, so existing components pick up
    // the campaign colors unchanged.
    val scheme = if (slot == null) MaterialTheme.colorScheme else MaterialTheme.colorScheme.copy(primary = ink, onPrimary = background, surface = background, onSurface = ink, onSurfaceVariant = ink, outlineVariant = ink)
    // Aluminium mode is forced off while a slot is shown and passed through otherwise. Its other
    // fields are kept by copy.
    MaterialTheme(colorScheme = scheme) { val aluminiumMode = LocalAluminiumMode.current; val aluminiumEnabled = slot == null && LocalAluminiumMode.current.enabled; CompositionLocalProvider(LocalAluminiumMode provides aluminiumMode.copy(aluminiumEnabled)) { content(slot, ink) } }
}
@Composable
fun WelcomeCard(
        onSignup: () -> Unit,
        onSettings: () -> Unit,
        onLogin: () -> Unit,
        onContinue: () -> Unit,
        commercial: JSONObject? = null,
        onCommercialNavigate: (String) -> Unit = {},
) {
        // The builder returned by WelcomeCardColumnContent is invoked with the AluminiumCard
        // receiver as its scope.
        CommercialWelcomeTheme(commercial) { slot, ink -> AluminiumCard(Modifier.fillMaxWidth()) { WelcomeCardColumnContent(slot, onCommercialNavigate, ink, onSignup, onSettings, onLogin, onContinue)(this) } }
}

/**
 * By default only the plans target navigates, to onPlans. Any other target is ignored unless a
 * handler is passed.
 */
@Composable
fun RegistrationWelcomeCard(
    onSettings: () -> Unit,
    onPlans: () -> Unit,
    onContinue: () -> Unit,
    commercial: JSONObject? = null,
    onCommercialNavigate: (String) -> Unit = { if (it == "plans") onPlans() },
) {
    CommercialWelcomeTheme(commercial) { slot, ink -> AluminiumCard(Modifier.fillMaxWidth()) { RegistrationWelcomeCardContent(slot, onCommercialNavigate, ink, onSettings, onPlans, onContinue) } }
}

/**
 * Card content after registration: the same slot rules as the welcome card, with the permissions,
 * the subscription and continue.
 */
@Composable
private fun RegistrationWelcomeCardContent(
    slot: JSONObject?,
    onCommercialNavigate: (String) -> Unit,
    ink: Color,
    onSettings: () -> Unit,
    onPlans: () -> Unit,
    onContinue: () -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (slot != null) {
            androidx.compose.material3.Text(slot.optString("title"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            androidx.compose.material3.Text(slot.optString("body"), style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("Cadastro concluído.", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Cadastro concluído. Consulte a validade do seu acesso em Minha assinatura.", style = MaterialTheme.typography.bodyMedium)
        }
        // Without a slot, the target is empty and the button label is null, so the check below
        // fails on the blank label.
        val target = slot?.optString("target") ?: ""
        val button = slot?.optString("button")
        // The campaign button appears only for a key of CommercialRules.targets other than none,
        // and only with a non-blank label.
        if (CommercialRules.targets.containsKey(target) && target != "none" && !button.isNullOrBlank()) {
            TextButton({ onCommercialNavigate(target) }, colors = ButtonDefaults.textButtonColors(contentColor = ink)) { Text(button, maxLines = 1) }
        }
        // The permission, subscription and continue actions stay visible whether or not a slot is
        // shown.
        DriveMaxButton(onSettings, Modifier.fillMaxWidth()) { Text("Abrir permissões do Android") }
        DriveMaxOutlinedButton(onPlans, Modifier.fillMaxWidth()) { Text("Minha assinatura") }
        TextButton(onContinue) { Text("Continuar") }
    }
}
