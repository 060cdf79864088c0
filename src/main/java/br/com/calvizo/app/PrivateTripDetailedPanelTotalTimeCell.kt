/*
 * Shows the total trip minutes, formatted by PrivateTripRules.decimal, as a labelled result cell
 * with the given modifier.
 */
package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun PrivateTripDetailedPanelTotalTimeCell(result: PrivateTripResult, m: Modifier) {
    TripResultCell(
        "Tempo total",
        "${PrivateTripRules.decimal(result.totalMinutes)} min",
        m,
    )
}
