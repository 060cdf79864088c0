/*
 * Renders two numeric trip inputs side by side inside a caller's Row: distance with passenger and
 * distance to pickup. Each uses decimal format with a km unit and takes weight 1f, so the two
 * split the row's width equally. Edits from each field go through a remembered forwarder that
 * hands draft, callback and event to emitTripEvent.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class TripFlowDistanceFields(
    private val draft: DraftR354,
    private val colors: TripFlowColorsR354,
    private val en: Boolean,
    private val onEvent: (TripFlowEventR354) -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The forwarder is remembered with draft and onEvent as keys, so recomposition reuses the
        // same instance and builds a new one only when either key changes.
        TripFieldR354(
            draft,
            "passengerKm",
            localized(en, "Com passageiro", "With passenger"),
            colors,
            en,
            RefinedNumberFormat.DECIMAL,
            "km",
            modifier = with(rowScope) { Modifier.weight(1f) },
            emit = remember(draft, onEvent) { TripFlowPassengerKmEventForwarder(draft, onEvent) },
        )
        TripFieldR354(
            draft,
            "pickupKm",
            localized(en, "Até o embarque", "To pickup"),
            colors,
            en,
            RefinedNumberFormat.DECIMAL,
            "km",
            modifier = with(rowScope) { Modifier.weight(1f) },
            emit = remember(draft, onEvent) { TripFlowPickupKmEventForwarder(draft, onEvent) },
        )
    }
}
