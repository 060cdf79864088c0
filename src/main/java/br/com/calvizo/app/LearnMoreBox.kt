/*
 * Draws a one-line title with a help icon button that opens or closes a section of caller-supplied
 * content below it. The title and screen-reader text are in English when LocalAppLanguage is "en"
 * and in Portuguese otherwise. The Portuguese topic, not the English one, is the key passed to
 * both rememberCollapsedMenu and PreservedCollapsedContent.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun LearnMoreBox(
    topic: String,
    englishTopic: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // Only the exact value "en" selects English; any other language value falls back to the
    // Portuguese strings.
    val en = LocalAppLanguage.current == "en"
    // The key is the Portuguese topic in either language, and the button below flips this same
    // value.
    val expanded = rememberCollapsedMenu(topic)
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (en) englishTopic else topic,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = MaterialTheme.typography.bodySmall
            )
            IconButton(
                { expanded.value = !expanded.value },
                Modifier.size(44.dp).semantics {
                    // The two expanded branches come first, so the open state is announced in the
                    // active language before either closed label is checked.
                    stateDescription = when {
                        expanded.value && en -> "Expanded"
                        expanded.value -> "Aberto"
                        en -> "Collapsed"
                        else -> "Recolhido"
                    }
                }
            ) {
                Icon(
                    Icons.Outlined.HelpOutline,
                    if (en) "Help: $englishTopic" else "Ajuda: $topic",
                    Modifier.size(19.dp)
                )
            }
        }
        // The expanded value decides whether the content is shown, and the Column adds 12dp side
        // and bottom padding with 8dp between children.
        PreservedCollapsedContent(topic, expanded.value) {
            Column(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                content()
            }
        }
    }
}
