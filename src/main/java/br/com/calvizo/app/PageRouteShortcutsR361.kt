/*
 * Builds a row of quick-action shortcuts for the current settings page, with Portuguese or English
 * labels. A `when` on the page key picks the shortcut list, and each shortcut is wired to one of
 * the caller's callbacks. A shortcut whose target is the current page calls `onSection` to reach a
 * heading on that page; other shortcuts call `onNavigate` with another page key. The chosen list
 * is handed to `PageShortcutR361` only when it is not empty.
 */
package br.com.calvizo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Rule
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Traffic
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Holds a nullable `PageShortcutSectionRequestR361` and yields null where no provider sits above
 * the reader; being static, a change to the provided value recomposes the whole subtree under the
 * provider.
 */
val LocalPageShortcutSectionR361 = staticCompositionLocalOf<PageShortcutSectionRequestR361?> { null }

/**
 * Page keys the `when` does not list, such as an unknown route, produce no shortcuts and no UI;
 * `visible` is only passed through to `PageShortcutR361`.
 */
@Composable
fun PageRouteShortcutsR361(
    page: String,
    visible: Boolean = true,
    onNavigate: (String) -> Unit,
    onSection: (String) -> Unit,
    onReaderSetup: () -> Unit,
    onDiagnostic: () -> Unit,
    onGps: () -> Unit
) {
    // English is chosen only for the exact value "en"; any other language value, such as "en-US",
    // gets the Portuguese labels.
    val en = LocalAppLanguage.current == "en"
    // The same page may share a branch with a sibling page, as with "permissoes" and
    // "permissoes_controles", and the inner `if` checks then make the same shortcut id behave
    // differently per page.
    val options = when (page) {
        "conta_menu" -> listOf(
            PageShortcutActionR361("profile", localizedText(en, "Meu cadastro", "My details"), Icons.Outlined.Person, onClick = { onNavigate("conta") }),
            PageShortcutActionR361("security", localizedText(en, "Segurança", "Security"), Icons.Outlined.Security, onClick = { onNavigate("conta") }),
            PageShortcutActionR361("session", localizedText(en, "Minha sessão", "My session"), Icons.Outlined.AccountCircle, onClick = { onNavigate("sessao") })
        )

        "permissoes_controles", "permissoes" -> listOf(
            PageShortcutActionR361("setup", localizedText(en, "Configurar leitor", "Reader setup"), Icons.Outlined.Visibility, onClick = onReaderSetup),
            PageShortcutActionR361("diagnostic", localizedText(en, "Diagnóstico", "Diagnostics"), Icons.Outlined.FactCheck, onClick = onDiagnostic),
            if (page == "permissoes_controles") {
                // Here the user is already on "permissoes_controles", so the shortcut jumps to the
                // section whose localized heading is "Permissões essenciais" or "Essential
                // permissions" instead of reopening the page.
                PageShortcutActionR361("permissions", localizedText(en, "Permissões", "Permissions"), Icons.Outlined.Tune, onClick = { onSection(localizedText(en, "Permissões essenciais", "Essential permissions")) })
            } else {
                // From "permissoes" the same "permissions" shortcut instead opens the
                // "permissoes_controles" page.
                PageShortcutActionR361("permissions", localizedText(en, "Permissões", "Permissions"), Icons.Outlined.Tune, onClick = { onNavigate("permissoes_controles") })
            }
        )

        "alertas", "copiloto" -> listOf(
            if (page == "alertas") {
                // On "alertas" the voice shortcut targets the in-page heading, so `onSection`
                // receives "During-trip notices" in English or "Avisos durante a viagem" in
                // Portuguese.
                PageShortcutActionR361("voice", localizedText(en, "Som e voz", "Sound and voice"), Icons.Outlined.RecordVoiceOver, onClick = { onSection(localizedText(en, "Avisos durante a viagem", "During-trip notices")) })
            } else {
                // From "copiloto" the same voice shortcut leaves for the "alertas" page.
                PageShortcutActionR361("voice", localizedText(en, "Som e voz", "Sound and voice"), Icons.Outlined.RecordVoiceOver, onClick = { onNavigate("alertas") })
            },
            if (page == "copiloto") {
                // Mirrors the voice case: on "copiloto" the copilot shortcut scrolls to its own
                // "Voice and style" section.
                PageShortcutActionR361("copilot", localizedText(en, "Copiloto", "Copilot"), Icons.Outlined.VolumeUp, onClick = { onSection(localizedText(en, "Voz e estilo", "Voice and style")) })
            } else {
                // From "alertas" the copilot shortcut opens the "copiloto" page instead.
                PageShortcutActionR361("copilot", localizedText(en, "Copiloto", "Copilot"), Icons.Outlined.VolumeUp, onClick = { onNavigate("copiloto") })
            },
            PageShortcutActionR361("criteria", localizedText(en, "Critérios", "Criteria"), Icons.Outlined.Rule, onClick = { onNavigate("refined_criteria") })
        )

        "mapa" -> listOf(
            PageShortcutActionR361("gps", localizedText(en, "Abrir GPS", "Open GPS"), Icons.Outlined.MyLocation, enabled = EffectiveAccessRuntime.allows("gps"), onClick = onGps),
            PageShortcutActionR361("signal", localizedText(en, "Semáforo", "Signal"), Icons.Outlined.Traffic, onClick = { onNavigate("refined_signal") })
        )

        "calculos" -> listOf(
            PageShortcutActionR361("metrics", localizedText(en, "Indicadores", "Indicators"), Icons.Outlined.Assessment, onClick = { onSection(localizedText(en, "Informações no semáforo", "Overlay metrics")) }),
            PageShortcutActionR361("preview", localizedText(en, "Prévia", "Preview"), Icons.Outlined.Traffic, onClick = { onNavigate("aparencia") }),
            PageShortcutActionR361("criteria", localizedText(en, "Critérios", "Criteria"), Icons.Outlined.Rule, onClick = { onNavigate("refined_criteria") })
        )

        "aparencia" -> listOf(
            PageShortcutActionR361("models", localizedText(en, "Modelos", "Models"), Icons.Outlined.Traffic, onClick = { onSection(localizedText(en, "Modelo do semáforo", "Signal model")) }),
            PageShortcutActionR361("theme", localizedText(en, "Cores e tema", "Colors and theme"), Icons.Outlined.Palette, onClick = { onNavigate("preferencias_app") }),
            PageShortcutActionR361("help", localizedText(en, "Ajuda", "Help"), Icons.Outlined.HelpOutline, onClick = { onNavigate("suporte") })
        )

        "configuracoes", "preferencias_app" -> listOf(
            PageShortcutActionR361("permissions", localizedText(en, "Permissões", "Permissions"), Icons.Outlined.Tune, onClick = { onNavigate("permissoes_controles") }),
            PageShortcutActionR361("voice", localizedText(en, "Som e voz", "Sound and voice"), Icons.Outlined.RecordVoiceOver, onClick = { onNavigate("alertas") }),
            PageShortcutActionR361("criteria", localizedText(en, "Critérios", "Criteria"), Icons.Outlined.Rule, onClick = { onNavigate("refined_criteria") }),
            PageShortcutActionR361("diagnostic", localizedText(en, "Diagnóstico", "Diagnostics"), Icons.Outlined.FactCheck, onClick = onDiagnostic)
        )

        "termos", "termos_cadastro", "cancelamento", "excluir_conta" -> listOf(
            PageShortcutActionR361("account", localizedText(en, "Minha conta", "My account"), Icons.Outlined.Person, onClick = { onNavigate("conta") }),
            PageShortcutActionR361("support", localizedText(en, "Suporte", "Support"), Icons.Outlined.HelpOutline, onClick = { onNavigate("suporte") })
        )

        else -> emptyList()
    }
    // Skips composing the shortcut bar entirely for unlisted pages, so an empty list never reaches
    // `PageShortcutR361`.
    if (options.isNotEmpty()) {
        // `scopeKey` joins the page key and the current menu owner, so "mapa" under two owners
        // gives two different keys.
        PageShortcutR361(
            actions = options,
            label = localizedText(en, "Ações da tela", "Screen actions"),
            scopeKey = "page:$page:${LocalMenuOwner.current}",
            visible = visible
        )
    }
}

/**
 * Returns `en` when `english` is true and `pt` otherwise; for example, `localizedText(true,
 * "Ajuda", "Help")` gives "Help".
 */
private fun localizedText(english: Boolean, pt: String, en: String): String = if (english) en else pt
