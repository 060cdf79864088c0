package br.com.calvizo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Date and time inputs side by side; t picks the label for the current language, emit forwards field changes.
@Composable
internal fun RowScope.DateTimeRow(draft: DraftR354, c: TripFlowColorsR354, emit: (TripFlowEventR354) -> Unit, t: (String, String) -> String) {
    // Equal weights split the row width evenly; t takes the Portuguese label first, then English.
    TripDateTimeR354(draft, "date", t("Data", "Date"), false, c, Modifier.weight(1f), emit)
    TripDateTimeR354(draft, "time", t("Horário", "Time"), true, c, Modifier.weight(1f), emit)
}
