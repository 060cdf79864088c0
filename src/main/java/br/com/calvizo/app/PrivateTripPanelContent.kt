/*
 * Shows either a detailed panel or a simpler charge panel, chosen by a shared flag. Both panels
 * get the same criteria and callbacks, and only the detailed one gets the cost basis. Reading the
 * flag here makes any change to it recompose and swap the panels.
 */
package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PrivateTripPanelContent(
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis,
    onOpenCriteria: () -> Unit,
    seed: PrivateTripQuote?,
    onSaveQuote: (quoteGroupId: String, payloadValues: Map<String, String>, lowPrice: Double?, suggestedPrice: Double?, highPrice: Double?, distanceKm: Double?, durationMinutes: Double?) -> Unit,
    onReceiptConfirmed: (PrivateTripReceipt) -> Unit,
    detailed: MutableState<Boolean>,
) {
    // Each panel only takes a seed quote made in its own mode
    if (detailed.value) {
        // A seed whose mode is "km" becomes null here, so this panel opens without it.
        PrivateTripDetailedPanel(
            criteria = criteria,
            basis = basis,
            onOpenCriteria = onOpenCriteria,
            seed = seed?.takeIf { it.mode == "plan" },
            onSaveQuote = onSaveQuote,
            onReceiptConfirmed = onReceiptConfirmed
        )
    } else {
        // A "plan" seed is dropped here in the same way.
        PrivateTripChargePanel(
            criteria = criteria,
            onOpenCriteria = onOpenCriteria,
            onReceiptConfirmed = onReceiptConfirmed,
            seed = seed?.takeIf { it.mode == "km" },
            onSaveQuote = onSaveQuote
        )
    }
}
