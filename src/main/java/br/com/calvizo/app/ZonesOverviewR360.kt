package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

/** The map's colours, from the app's theme. */
@Composable
internal fun zonesColorsR360(): ZonesColorsR360 {
    val scheme = MaterialTheme.colorScheme
    val dark = scheme.background.luminance() < .5f
    val green = if (dark) Color(0xFF46C08A) else Color(0xFF0B7A4B)
    return ZonesColorsR360(scheme.surfaceVariant, scheme.surface, scheme.onSurface, scheme.onSurfaceVariant, scheme.outline,
        scheme.inverseSurface, scheme.inverseOnSurface, scheme.outlineVariant, green, lerp(scheme.surface, green, .25f), dark)
}

/** A zone's own label, else its number in the list. */
internal fun zoneLabelR360(zone: ZonesRulesR346.Zone, index: Int, english: Boolean): String =
    zone.label.ifBlank { if (english) "Zone ${index + 1}" else "Zona ${index + 1}" }

/**
 * The zones page: period (today, or 7/30 days with the extended consent), platform and orders
 * filters over the observed zones (ZonesOverviewR346), whose map is ZonesMapR360 with selection.
 */
@Composable
fun ZonesOverviewR360(
    view: ZonesStoreR346.View,
    en: Boolean,
    selection: ZonesSelectionR360,
    onSelectionChange: (ZonesSelectionR360) -> Unit,
    onOpenLocation: () -> Unit,
    onClear: () -> Unit,
    onReviewConsent: () -> Unit,
    message: String? = null,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (view.consent && view.available) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(1, 7, 30).filter { it <= view.retentionDays }.forEach { days ->
                    FilterChip(selection.days == days, { onSelectionChange(selection.copy(days = days, selected = null)) },
                        { Text(if (days == 1) (if (en) "Today" else "Hoje") else if (en) "$days days" else "$days dias") })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("all" to (if (en) "All" else "Todas"), "uber" to "Uber", "99" to "99").forEach { (provider, label) ->
                    FilterChip(selection.provider == provider, { onSelectionChange(selection.copy(provider = provider, selected = null)) }, { Text(label) })
                }
                FilterChip(selection.orders, { onSelectionChange(selection.copy(orders = !selection.orders)) }, { Text(if (en) "Orders" else "Pedidos") })
            }
        }
        ZonesOverviewR346(view, en, System.currentTimeMillis(), false, {}, onOpenLocation, onClear, onReviewConsent, message) { zones, _, modifier, loaded ->
            ZonesMapR360(zones, selection.selected, selection.orders, en, modifier, { onSelectionChange(selection.copy(selected = it)) }, loaded, view.deviceCell)
        }
    }
}
