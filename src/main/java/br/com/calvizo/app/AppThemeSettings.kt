/*
 * Draws the settings panel for the app theme: a radio list of palettes, a notice when choosing is
 * locked, and light/dark chips. No state is kept here; every choice goes out through onPalette or
 * onMode, and the caller must recompose with new values for the highlight to move. The highlight
 * follows appliedPalette, while preferredPalette only decides which notice text shows.
 * ApprovedSignalSettingsSurface wraps its content in a fixed dark Material scheme with a default
 * aluminium mode.
 */
package br.com.calvizo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AppThemeSettings(
    preferredPalette: String,
    appliedPalette: String,
    dark: Boolean,
    selectionEnabled: Boolean,
    onPalette: (String) -> Unit,
    onMode: (Boolean) -> Unit
) {
    CompactSettingsSection("Tema do aplicativo") {
        Text("Cores do tema", style = MaterialTheme.typography.titleSmall)
        // appliedPalette is normalized with palette() before the lookup, and getValue throws if
        // the result is not a key of names, so palette() must only return keys found in names.
        val appliedName = BrushedThemeRules.names.getValue(BrushedThemeRules.palette(appliedPalette))
        val mode = if (dark) "Escuro" else "Claro"
        Text(
            text = "Em uso: $appliedName · $mode",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Column(
            Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Builds one row per entry of names, in that map's iteration order, and compares each
            // key with the same normalized applied value.
            BrushedThemeRules.names.forEach { (key, name) ->
                val appliedSelected = key == BrushedThemeRules.palette(appliedPalette)
                // The whole row is the click target, so a tap anywhere on it calls onPalette.
                // aluminiumPlate paints each row in its own palette as a preview; a 2dp primary
                // border marks the applied row and a 1dp outlineVariant border marks the others.
                Row(
                    Modifier.fillMaxWidth()
                        .aluminiumPlate(dark, 13f, 3f, palette = key)
                        .border(
                            if (appliedSelected) 2.dp else 1.dp,
                            if (appliedSelected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant,
                            RoundedCornerShape(13.dp)
                        )
                        .selectable(
                            selected = appliedSelected,
                            // The original palette stays selectable without Premium.
                            enabled = selectionEnabled || key == "original",
                            role = Role.RadioButton
                        ) { onPalette(key) }
                        .padding(horizontal = 12.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // onClick is null so the row's selectable handles the tap and it is not
                    // handled twice; enabled repeats the row's rule so the button greys out with
                    // the row.
                    RadioButton(
                        selected = appliedSelected,
                        onClick = null,
                        enabled = selectionEnabled || key == "original"
                    )
                    // weight(1f) gives the name the leftover width and pushes the star to the end;
                    // the ink colour comes from the same key as the plate so the text stays
                    // readable on it.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        color = AluminiumVisual.metal(dark, key).ink,
                        fontWeight = if (appliedSelected) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Every palette except "original" gets the star, matching the enabled rule
                    // above.
                    if (key != "original") PremiumStar()
                }
            }
        }
        if (!selectionEnabled) {
            // True when the saved choice differs from the one in use, e.g. a starred key was
            // preferred while "original" is applied, and then the longer message shows.
            val pendingSelection = BrushedThemeRules.palette(preferredPalette) !=
                BrushedThemeRules.palette(appliedPalette)
            Text(
                if (pendingSelection) {
                    "Sua preferência está salva. Reative o Premium para usar esta personalização."
                } else {
                    "Personalização disponível no Premium."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only one chip shows as selected because both read the same dark flag; tapping the
            // selected chip still calls onMode with the value it already has.
            FilterChip(
                selected = !dark,
                onClick = { onMode(false) },
                label = { Text("Claro", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            )
            FilterChip(
                selected = dark,
                onClick = { onMode(true) },
                label = { Text("Escuro", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            )
        }
    }
}

@Composable
fun ApprovedSignalSettingsSurface(content: @Composable ColumnScope.() -> Unit) {
    // The colours are fixed, so content is dark whatever the app's light/dark setting is.
    val scheme = darkColorScheme(
        primary = Color.White,
        onPrimary = Color.Black,
        primaryContainer = Color(0xFF25352C),
        onPrimaryContainer = Color.White,
        secondary = Color(0xFF35E6A1),
        background = Color.Black,
        onBackground = Color.White,
        surface = Color(0xFF111111),
        onSurface = Color.White,
        surfaceVariant = Color(0xFF1B1B1B),
        onSurfaceVariant = Color(0xFFD0D8D3),
        outlineVariant = Color(0xFF67756E)
    )
    // Gives the content a fresh AluminiumMode() in place of any value provided further out. Only
    // the colour scheme is replaced; the shapes and type come from DriveMaxShapes and
    // DriveMaxTypography.
    CompositionLocalProvider(
        LocalAluminiumMode provides AluminiumMode()
    ) {
        MaterialTheme(scheme, DriveMaxShapes, DriveMaxTypography) {
            Column(content = content)
        }
    }
}
