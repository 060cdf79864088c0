/*
 * Offers Portuguese and English as two filter chips, then a LearnMoreBox explaining the language
 * setting. Each click sets languageChoice and persists the code under "ui_language". The
 * explanation is localized through the same state.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LanguageSettingsSection(
    private val prefs: SharedPreferences,
    private val languageChoice: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip counts as selected only when languageChoice holds exactly its code, so any stored
        // value other than "pt" or "en" leaves both chips unselected.
        FilterChip(
            selected = languageChoice.value == "pt",
            onClick = { languageChoice.value = "pt"; configure(prefs, "ui_language", "pt") },
            label = { Text("Português") },
        )
        FilterChip(
            selected = languageChoice.value == "en",
            onClick = { languageChoice.value = "en"; configure(prefs, "ui_language", "en") },
            label = { Text("English") },
        )
    }
    // Because this text reads languageChoice, a chip click recomposes it in the newly chosen
    // language at once.
    LearnMoreBox("idioma do aplicativo", "app language") {
        Text(localized(languageChoice, "O idioma escolhido vale para as telas, a ajuda e os documentos disponíveis. Seus dados e as informações das ofertas são preservados.", "The selected language applies to screens, help and available documents. Your data and offer information are preserved."), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
    }
}
