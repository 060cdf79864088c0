/*
 * Shows a search field and a situation filter picker for a finance list. They sit side by side in
 * a row or stack in a column, depending on the available width and the font scale. Every value and
 * callback comes in through the constructor. The only mutable state is the caller's filterMenu
 * flag: the picker button sets it true, and the dropdown resets it on dismiss or on a selection.
 * It must be invoked with a BoxWithConstraintsScope so that maxWidth is known when the layout is
 * chosen.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AdminApprovedFinanceFilters(
    val onSearch: () -> Unit,
    val busy: Boolean,
    val scheme: ColorScheme,
    val green: Color,
    val edge: Color,
    val query: String,
    val onQuery: (String) -> Unit,
    val filterMenu: MutableState<Boolean>,
    val filter: String,
    val ink: Color,
    val onFilter: (String) -> Unit
) {
    /**
     * For example, 400dp of width at font scale 1.0 gives the row layout, while 340dp, or 400dp at
     * font scale 1.3, gives the column.
     */
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
        // Side by side only when there is enough width and the font is not scaled up too much
        if (boxWithConstraints.maxWidth >= 360.dp && LocalDensity.current.fontScale <= 1.25f) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both controls take weight 1f, so they split the row evenly: 400dp minus the 8dp
                // gap leaves 196dp each.
                search(Modifier.weight(1f))
                situation(Modifier.weight(1f))
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // In the stacked layout each control spans the full width, one above the other
                // with an 8dp gap.
                search(Modifier.fillMaxWidth())
                situation(Modifier.fillMaxWidth())
            }
        }
    }

    @Composable
    private fun search(modifier: Modifier) {
        // Each edit is forwarded to onQuery without starting a search. A search runs only from the
        // leading icon or the keyboard's search action, and both call onSearch. While busy is
        // true, the field and its icon are disabled.
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = modifier.heightIn(min = 56.dp),
            enabled = !busy,
            singleLine = true,
            textStyle = DriveMaxFieldText,
            placeholder = { Text("Nome, email ou CPF") },
            leadingIcon = {
                IconButton(
                    onClick = onSearch,
                    enabled = !busy
                ) {
                    // A null content description leaves the icon unlabelled for accessibility
                    // services.
                    Icon(Icons.Outlined.Search, null, tint = MaterialTheme.colorScheme.onSurface)
                }
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = scheme.surface,
                unfocusedContainerColor = scheme.surface,
                disabledContainerColor = scheme.surface,
                focusedBorderColor = green,
                unfocusedBorderColor = edge,
                disabledBorderColor = edge
            ),
            shape = RoundedCornerShape(10.dp),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Search
            ),
            keyboardActions = KeyboardActions(onSearch = { onSearch() })
        )
    }

    @Composable
    private fun situation(modifier: Modifier) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Clicking only sets the shared flag to true. The DropdownMenu below reads that flag
            // to open, and the button is disabled while busy.
            DriveMaxOutlinedButton(
                onClick = { filterMenu.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 15.dp)
            ) {
                // This shows the filter value passed in by the caller, so a new choice appears
                // only after the caller supplies the updated filter.
                Text(
                    filter,
                    modifier = Modifier.weight(1f),
                    color = ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal
                )
                Icon(
                    Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp)
                )
            }
            // The menu is declared inside the same Box as the button, so it opens positioned
            // against that Box.
            DropdownMenu(
                expanded = filterMenu.value,
                onDismissRequest = { filterMenu.value = false }
            ) {
                // Each entry of AdminFinanceRules.filters becomes one item. Picking an item
                // reports the option through onFilter and then clears the flag, which closes the
                // menu.
                AdminFinanceRules.filters.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            onFilter(option)
                            filterMenu.value = false
                        }
                    )
                }
            }
        }
    }
}
