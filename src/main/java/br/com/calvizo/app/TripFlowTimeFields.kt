/*
 * Renders the return-distance and total-time inputs side by side inside a caller's Row, each
 * weighted 1f so they share the width equally. Return uses decimal format with a km unit; duration
 * uses hours format with an Hr unit. Each field sends its edits through a remembered forwarder to
 * emitTripEvent.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class TripFlowTimeFields(
    private val draft: DraftR354,
    private val colors: TripFlowColorsR354,
    private val en: Boolean,
    private val onEvent: (TripFlowEventR354) -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        TripFieldR354(
            draft,
            "returnKm",
            localized(en, "Retorno", "Return"),
            colors,
            en,
            RefinedNumberFormat.DECIMAL,
            "km",
            modifier = with(rowScope) { Modifier.weight(1f) },
            emit = remember(draft, onEvent) { TripFlowReturnKmEventForwarder(draft, onEvent) },
        )
        // As with the return field, remember keys on draft and onEvent, so this forwarder is
        // rebuilt only when the draft or the callback instance changes.
        TripFieldR354(
            draft,
            "duration",
            localized(en, "Tempo total", "Total time"),
            colors,
            en,
            RefinedNumberFormat.HOURS,
            "Hr",
            modifier = with(rowScope) { Modifier.weight(1f) },
            emit = remember(draft, onEvent) { TripFlowDurationEventForwarder(draft, onEvent) },
        )
    }
}
