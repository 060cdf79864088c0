/*
 * Builds a one-line notification summary from a TripResult. selection parses a stored
 * comma-separated id list, and summary renders each id as "label: value", joined by a middle dot.
 */
package br.com.calvizo.app

import java.text.NumberFormat
import java.util.Locale

object RefinedNotificationRules {
    val fields = listOf("perKm", "perHour", "perMin", "estimatedCost", "estimatedBalance", "totalKm", "totalMin", "fare")

    /**
     * Unknown ids and repeats are dropped, and only the first four are kept. Null gives an empty
     * list.
     */
    fun selection(raw: String?): List<String> =
        raw.orEmpty().split(',').filter { it in fields }.distinct().take(4)

    /**
     * Cost and balance ids are skipped unless r.costConfigured is true, and at most six entries
     * are shown.
     */
    fun summary(r: TripResult, ids: List<String>, lang: String): String =
        ids.filter { it in fields && (r.costConfigured || it !in setOf("estimatedCost", "estimatedBalance")) }.take(6)
            .joinToString(" · ") {
                val label = DisplayPreferences.label(it, lang)
                val value = when (it) {
                    "totalKm" -> DisplayAmounts.distance(r.totalKm)
                    "totalMin" -> NumberFormat.getNumberInstance(if (lang == "en") Locale.US else Locale.forLanguageTag("pt-BR"))
                        .apply { maximumFractionDigits = 0 }.format(r.totalMin) + " min"
                    else -> DisplayAmounts.money(OfferPresentation.value(r, it))
                }
                "$label: $value"
            }
}
