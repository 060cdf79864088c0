package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A titled group on a settings or menu page. When a page shortcut asks for the section with this
 * title (LocalPageShortcutSectionR361), the section scrolls into view; each new request sequence
 * scrolls again.
 */
@Composable
fun CompactSettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val requester = remember { BringIntoViewRequester() }
    val request = LocalPageShortcutSectionR361.current
    LaunchedEffect(request) {
        if (request != null && request.title == title) requester.bringIntoView()
    }
    AluminiumCard(Modifier.fillMaxWidth().bringIntoViewRequester(requester)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
