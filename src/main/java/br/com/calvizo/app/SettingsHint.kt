package br.com.calvizo.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** A short explanatory line under a settings control. */
@Composable
fun SettingsHint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
