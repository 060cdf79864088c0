/*
 * Lays out two numeric inputs in one row, each bound by its key to the shared draft and sending
 * edits through emit, with t choosing between the two label strings.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Distance and expected duration inputs side by side.
@Composable
internal fun RowScope.DistanceRow(draft: DraftR354, c: TripFlowColorsR354, en: Boolean, emit: (TripFlowEventR354) -> Unit, t: (String, String) -> String) {
    // Giving both fields weight 1f splits the row width in half, whatever their label lengths.
    TripFieldR354(draft, "totalKm", t("Percurso total", "Total distance"), c, en, RefinedNumberFormat.DECIMAL, suffix = "km", modifier = Modifier.weight(1f), emit = emit)
    // Duration uses the HOURS format, unlike the DECIMAL distance beside it.
    TripFieldR354(draft, "duration", t("Duração prevista", "Expected duration"), c, en, RefinedNumberFormat.HOURS, suffix = "Hr", modifier = Modifier.weight(1f), emit = emit)
}
