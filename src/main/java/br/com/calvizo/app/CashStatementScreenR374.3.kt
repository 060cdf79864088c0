package br.com.calvizo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

// Year picker button: a date button that opens a dropdown of years around the selected one.
@Composable
private fun StatementYearButtonR374(year: Int, modifier: Modifier = Modifier, onChange: (Int) -> Unit) {
    // Closes on dismiss and after any pick.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        StatementDateButtonR374(label = "Ano", value = year.toString(), calendar = false, onClick = { expanded = true })
        // Years run from ten before to one after the selection, bounded to 1970..9999: 2024 lists
        // 2014..2025. At 1968 or earlier the range is empty and the menu shows no items.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            ((year - 10).coerceAtLeast(1970)..(year + 1).coerceAtMost(9999)).forEach { candidate ->
                DropdownMenuItem(text = { Text(candidate.toString()) }, onClick = { onChange(candidate); expanded = false })
            }
        }
    }
}
