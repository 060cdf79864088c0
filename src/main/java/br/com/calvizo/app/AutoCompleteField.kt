/*
 * Two one-line form controls built on material3's OutlinedTextField, sharing DriveMaxFieldText and
 * a translated label. AutoCompleteField hands each edit straight to the caller, which decides
 * whether to keep it. AutoCompleteDropdown is read-only, keeps only its own expanded flag, and
 * reports the picked key through onSelect.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** A labelled one-line form field in the app's field text. */
@Composable
fun AutoCompleteField(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onValueChange: (String) -> Unit,
) {
    // The field keeps no state of its own, so a change the caller does not store is undone on the
    // next recomposition.
    OutlinedTextField(
        value, onValueChange, modifier, enabled = enabled, textStyle = DriveMaxFieldText,
        label = { Text(label) }, singleLine = true, keyboardOptions = keyboardOptions,
    )
}

/**
 * A labelled pick-one field: options are (key, label, detail); the field shows the label of the
 * selected key and the menu returns the chosen key. A blank detail is not shown.
 */
@Composable
fun AutoCompleteDropdown(
    label: String,
    options: List<Triple<String, String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
) {
    var expanded by remember { mutableStateOf(false) }
    // expanded is combined with enabled both when the menu is shown and when it changes, so a
    // disabled field never opens, even if it was open before being disabled.
    ExposedDropdownMenuBox(expanded = expanded && enabled, onExpandedChange = { expanded = it && enabled }, modifier = modifier) {
        OutlinedTextField(
            value = options.firstOrNull { it.first == selected }?.second ?: selected,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled),
            enabled = enabled,
            readOnly = true,
            textStyle = DriveMaxFieldText,
            label = { Text(label) },
            singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        )
        ExposedDropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
            options.forEach { (key, name, detail) ->
                DropdownMenuItem(
                    text = {
                        Column {
                            // The option name goes through the package's Text, so it is translated
                            // like other labels.
                            Text(name)
                            if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    onClick = { expanded = false; onSelect(key) },
                )
            }
        }
    }
}
