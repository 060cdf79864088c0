/*
 * Shows the trip's total distance to two decimals as a labelled result cell, laid out with the
 * caller's modifier.
 */
package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun PrivateTripDetailedPanelTotalKmCell(result: PrivateTripResult, m: Modifier) {
    TripResultCell(
        "Km total",
        DisplayAmounts.distance(result.totalKm, 2),
        m,
    )
}
