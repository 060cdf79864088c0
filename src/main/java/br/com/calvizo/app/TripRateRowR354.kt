/*
 * Lays out the rate and extras inputs in one row, each bound by its key to the shared draft and
 * sending edits through emit.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Price per km and extras inputs side by side.
@Composable
internal fun RowScope.RateRow(draft: DraftR354, c: TripFlowColorsR354, en: Boolean, emit: (TripFlowEventR354) -> Unit, t: (String, String) -> String) {
    // Only rate carries the R$ prefix; extras gets the MONEY format with no prefix or suffix.
    TripFieldR354(draft, "rate", t("Valor por km", "Price per km"), c, en, RefinedNumberFormat.DECIMAL, prefix = "R$", modifier = Modifier.weight(1f), emit = emit)
    // Both fields use weight 1f, so each takes half the row.
    TripFieldR354(draft, "extras", t("Pedágios e extras", "Tolls and extras"), c, en, RefinedNumberFormat.MONEY, modifier = Modifier.weight(1f), emit = emit)
}
