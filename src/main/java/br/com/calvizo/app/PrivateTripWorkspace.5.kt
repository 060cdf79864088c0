package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun PrivateTripAgendaFieldLabelR339(label: String, filled: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // The check shows only when filled, and its description appends " preenchido" to the label
        // so screen readers announce that state.
        if (filled) Icon(Icons.Default.Check, label + " preenchido", Modifier.size(18.dp), tint = Color(0xFF1976D2))
    }
}

@Composable
private fun PrivateTripAgendaValueR339(label: String, value: String, filled: Boolean) {
    PrivateTripAgendaFieldLabelR339(label, filled)
    // The empty onValueChange and readOnly make this field display-only; it always shows what the
    // caller passes in.
    OutlinedTextField(value = value, onValueChange = {}, modifier = Modifier.fillMaxWidth(), readOnly = true, singleLine = true)
}
