package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A titled settings choice: one chip per option (key to label), the selected key highlighted.
 * An option marked by lockedOption carries a lock; enabledForOption decides whether it can be
 * picked. onSelect receives the option's key.
 */
@Composable
fun SettingsChoice(
    label: String,
    options: List<Pair<String, String>>,
    selected: String?,
    lockedOption: (String) -> Boolean = { false },
    enabledForOption: (String) -> Boolean = { true },
    onSelect: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { (key, name) ->
                FilterChip(
                    selected = key == selected,
                    onClick = { if (key != selected) onSelect(key) },
                    label = { Text(name) },
                    enabled = enabledForOption(key),
                    leadingIcon = if (lockedOption(key)) {
                        { Icon(Icons.Outlined.Lock, "Premium", Modifier.size(16.dp)) }
                    } else null,
                )
            }
        }
    }
}
