/*
 * Builds a searchable help guide in Compose from customer help topics, a message topic and a
 * licenses topic, then shows the topics that match the search text as expandable menus whose
 * entries expand in turn. The search text drives both the filter and the keys of every expansion
 * state, so each search term has its own open and closed state. Shortcut actions launch coroutines
 * that scroll back to the search field or focus it, or pass control to the settings and account
 * callbacks.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Guia de ajuda com busca por tópicos. Os avisos de licença seguem a preferência de idioma e são
 * lidos dos recursos e assets do próprio app, sem rede.
 */
@Composable
fun HelpPanel(
    administrator: Boolean,
    onSettings: () -> Unit,
    onAccount: () -> Unit,
) {
    val context = LocalContext.current
    val resources = context.resources
    val language = LocalAppLanguage.current
    val english = language == "en"
    // When noticesAsset gives a path for the language, that single asset is the whole license
    // text; when it gives null, six notices from assets and raw resources are joined with a blank
    // line between each. Nothing here catches a missing file, so a failed open throws during
    // composition.
    val licenseText = remember(resources, language) {
        DocumentLanguage.noticesAsset(language)?.let { readAssetText(context, it) } ?: listOf(
                readAssetText(context, "documents/en/ofl_translation_notice.txt"),
                resources.openRawResource(R.raw.liberation_font_license).bufferedReader(Charsets.UTF_8).use { it.readText() },
                resources.openRawResource(R.raw.lucide_license).bufferedReader(Charsets.UTF_8).use { it.readText() },
                readAssetText(context, "licenses/inter-OFL.txt"),
                readAssetText(context, "licenses/atkinson-OFL.txt"),
                readAssetText(context, "third_party/MapLibre-Native-11.13.5-LICENSE.txt")
            ).joinToString("\n\n")
    }
    // The licenses topic always comes last, after the customer topics and the message topic. It
    // shares the remember keys of licenseText, so both are rebuilt together when the language
    // changes.
    val topics = remember(resources, language) {
        HelpContent.customerTopics(
            english,
            !DistributionPolicy.externalCheckoutAllowed
        ) + MessageHelpR198.topic(english) + HelpTopic(
            title = if (english) "Licenses" else "Licenças",
            entries = listOf(HelpEntry(if (english) "Font, icon and map licenses" else "Licenças de fontes, ícones e mapas", licenseText))
        )
    }
    // Plain remember keeps the query across recompositions but not when the composition is
    // recreated.
    var query by remember { mutableStateOf("") }
    // Filtering runs again only when the topic list or the query changes, not on every
    // recomposition.
    val visibleTopics = remember(topics, query) { HelpContent.filter(topics, query) }
    // The focus and bring-into-view requesters are attached to the search field, so the shortcuts
    // can reach it. The scope is needed because both of those calls suspend and cannot run
    // directly in a click handler.
    val searchField = remember { FocusRequester() }
    val topAnchor = remember { BringIntoViewRequester() }
    val shortcutScope = rememberCoroutineScope()
    Text(if (english) "Help guide" else "Manual de ajuda", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().focusRequester(searchField).bringIntoViewRequester(topAnchor),
        label = { Text(if (english) "Search help" else "Buscar na ajuda") },
        placeholder = { Text(if (english) "E.g. payment, code, cost per KM" else "Ex.: pagamento, código, custo por KM") },
        singleLine = true)
    // The empty-result message is added above the instruction line, and the instruction line is
    // still shown.
    if (visibleTopics.isEmpty()) Text(if (english) "No topic found. Try another term or contact support." else "Nenhum tópico encontrado. Tente outra palavra ou consulte o suporte.")
    Text(if (english) "Choose a topic to open its guide." else "Escolha um tópico para abrir o guia.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    visibleTopics.forEach { topic ->
        key(topic.title, query) {
            var expanded by rememberCollapsedMenu("help-topic", topic.title, query)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                RefinedMenu(topic.title, Icons.Outlined.HelpOutline, selected = expanded, level = MenuLevel.PRIMARY, expanded = expanded) { expanded = !expanded }
                // The content id is namespaced by the topic title, and entry ids below add the
                // entry title, so equal entry titles in different topics do not collide.
                PreservedCollapsedContent("help-topic:${topic.title}", expanded) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(topic.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        topic.entries.forEach { entry ->
                            key(entry.title) {
                                // Expansion is keyed by topic title, entry title and query, so an
                                // entry opened under one search is separate from the same entry
                                // under another.
                                var entryExpanded by rememberCollapsedMenu("help-entry", topic.title, entry.title, query)
                                RefinedMenu(entry.title, Icons.Outlined.HelpOutline, selected = entryExpanded, level = MenuLevel.SECONDARY, expanded = entryExpanded) { entryExpanded = !entryExpanded }
                                PreservedCollapsedContent("help-entry:${topic.title}:${entry.title}", entryExpanded) { helpEntryContent(entry) }
                            }
                        }
                    }
                }
            }
        }
    }
    // The Topics shortcut clears the query before it scrolls, so every topic comes back into the
    // list. The scope key adds the current menu owner to the help prefix.
    PageShortcutR361(listOf(
        PageShortcutActionR361("topics", if (english) "Topics" else "Tópicos", Icons.Outlined.List, onClick = { query = ""; shortcutScope.launch { showTopSection(topAnchor) } }),
        PageShortcutActionR361("search", if (english) "Search help" else "Buscar ajuda", Icons.Outlined.Search, onClick = { shortcutScope.launch { focusSearch(topAnchor, searchField) } }),
        PageShortcutActionR361("permissions", if (english) "Permissions" else "Permissões", Icons.Outlined.Tune, onClick = onSettings),
        PageShortcutActionR361("account", if (english) "My account" else "Minha conta", Icons.Outlined.Person, onClick = onAccount)
    ), label = if (english) "Help actions" else "Ações da ajuda", scopeKey = "help:${LocalMenuOwner.current}")
    // These two menus repeat the permissions and account shortcuts as plain entries at the end of
    // the guide.
    RefinedMenu(if (english) "Review permissions and reading" else "Revisar permissões e leitura", Icons.Outlined.Tune, level = MenuLevel.PRIMARY, onClick = onSettings)
    RefinedMenu(if (english) "Open My account" else "Abrir Minha conta", Icons.Outlined.Person, level = MenuLevel.PRIMARY, onClick = onAccount)
}

/**
 * The whole asset is read as UTF-8 text, and use closes the stream even when reading throws.
 */
private fun readAssetText(context: Context, path: String): String =
    context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }

/**
 * Entry bodies are shown as plain text with no further parsing.
 */
@Composable
private fun helpEntryContent(entry: HelpEntry) =
    Text(entry.body, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.bodyMedium)

/** Scrolls the top of the guide (the search field) into view. */
private suspend fun showTopSection(topAnchor: BringIntoViewRequester) = topAnchor.bringIntoView()

/** Scrolls the search field into view and puts the cursor in it. */
private suspend fun focusSearch(topAnchor: BringIntoViewRequester, searchField: FocusRequester) {
    // The scroll runs first so the field is on screen before it takes focus.
    topAnchor.bringIntoView()
    searchField.requestFocus()
}
