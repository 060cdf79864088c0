package br.com.calvizo.app

import androidx.compose.material3.ColorScheme

object SummaryVisualR350 {
    /**
     * Metric ids as plain strings; renaming a metric id requires updating this list.
     */
    val primaryIds: List<String> = listOf(
        "received",
        "journey_net",
        "journey_km",
        "journey_hours",
        "received_count",
        "ticket_average",
        "revenue_per_km",
        "revenue_per_hour"
    )

    fun scheme(dark: Boolean, palette: String = "original"): ColorScheme = AluminiumVisual.scheme(dark, palette)
}
