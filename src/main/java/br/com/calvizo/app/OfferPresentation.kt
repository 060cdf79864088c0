/*
 * Turns a TripResult into short spoken text for a ride offer. automaticSentence builds the body
 * with sentence, inserts any warnings, then puts an app name in front based on the provider
 * package. sentence picks which metric ids to speak, formats each number for English or Brazilian
 * Portuguese, and in the "partner" and "together" styles adds spoken labels and a grade cue. mode,
 * summary and metrics turn saved display preferences into a list of metric ids, and value reads
 * the matching TripResult field.
 */
package br.com.calvizo.app

import java.text.NumberFormat
import java.util.Locale

object OfferPresentation {
    fun shortSentence(result: TripResult, consumptionKmPerLiter: Double?, language: String = "pt"): String {
        return ShortCopilotSummary.sentence(result, consumptionKmPerLiter, language)
    }

    fun automaticSentence(
        result: TripResult,
        language: String,
        style: String?,
        provider: String?,
        ids: List<String> = DisplayPreferences.defaultMetrics,
        model: String? = "original",
        warnings: List<String> = emptyList(),
    ): String {
        // Provider is not passed here, so sentence adds no intro of its own; the app name is added
        // at the end of this method instead.
        val body = sentence(result, ids, language, style, model = model)
        if (body.isBlank()) return ""
        val app = when (provider) {
            "com.ubercab.driver" -> "Uber"
            "com.app99.driver" -> "99"
            else -> null
        }
        // Blank warnings are dropped and duplicates removed before they are joined with spaces.
        val warning = warnings.filter { it.isNotBlank() }.distinct().joinToString(" ")
        val spoken = when {
            warning.isBlank() -> body
            style in setOf("partner", "together") -> {
                // Put the caution right after the grade phrase instead of
                // appending it after the complete sentence.
                val separator = body.indexOf(". ")
                // In these styles the body starts with the cue and ". ". For example, "Ótima
                // corrida. 2,5 KM total." with warning W becomes "Ótima corrida. W 2,5 KM total.".
                if (separator >= 0) body.substring(0, separator + 2) + warning + " " + body.substring(separator + 2)
                else "$warning $body"
            }
            else -> "$warning $body"
        }
        // With no known app only the spoken text is returned. Otherwise it becomes, for example,
        // "Uber. <spoken>".
        return listOfNotNull(app, spoken).joinToString(". ")
    }

    /**
     * Null or any value other than the three known modes falls back to "custom".
     */
    fun mode(value: String?): String = value?.takeIf { it in listOf("full", "custom", "summary") } ?: "custom"
    /**
     * Keeps only known metric ids and pads with perKm and perHour, then keeps the first two
     * distinct ids. For example, "fare" gives [fare, perKm], and null gives [perKm, perHour].
     */
    fun summary(saved: String?): List<String> =
        (saved ?: "").split(',')
        .filter { it in DisplayPreferences.allMetrics }
        .plus(listOf("perKm", "perHour"))
            .distinct().take(2)
    fun metrics(modeValue: String?, selected: String?, summarySaved: String?): List<String> = when (mode(modeValue)) {
        "full" -> DisplayPreferences.allMetrics.take(6)
        "summary" -> summary(summarySaved)
        else -> DisplayPreferences.sanitizeMetrics(selected)
    }

    /**
     * Throws IllegalStateException for any id outside these eight.
     */
    fun value(r: TripResult, id: String): Double = when (id) {
        "totalKm" -> r.totalKm
        "perMin" -> r.perMin
        "totalMin" -> r.totalMin
        "perHour" -> r.perHour
        "fare" -> r.fare
        "perKm" -> r.perKm
        "estimatedBalance" -> r.estimatedBalance
        "estimatedCost" -> r.estimatedCost
        else -> error("Unknown metric")
    }

    fun sentence(r: TripResult, ids: List<String>, lang: String, style: String? = null, provider: String? = null, model: String? = null): String {
        // A grade not listed in SignalAppearance.grades produces an empty sentence.
        if (r.grade !in SignalAppearance.grades) return ""
        val en = lang == "en"
        val titled = style in setOf("partner", "together")
        val costIds = setOf("estimatedCost", "estimatedBalance")
        // Metrics fixed by the overlay model are not spoken.
        val spokenIds = ids.distinct()
            .filter { it in DisplayPreferences.allMetrics && it !in OverlayMetricPolicy.fixed(model) }
            .take(6)
        // The cost and balance metrics are dropped unless the result has a configured cost.
        val shown = spokenIds
            .filter { it in DisplayPreferences.allMetrics && (r.costConfigured || it !in costIds) }
        val pieces = shown.map { id ->
            val locale = if (en) Locale.US else Locale.forLanguageTag("pt-BR")
            // Totais de distância/tempo saem sem zeros à direita e sem
            // agrupamento; os demais valores mantêm centavos.
            val amount = if (id == "totalMin" || id == "totalKm") {
                // For example, 12.5 becomes "12.5" in English and "12,5" in Portuguese, and 1234
                // stays "1234" with no thousands separator.
                NumberFormat.getNumberInstance(locale).apply {
                    minimumFractionDigits = 0
                    maximumFractionDigits = 2
                    isGroupingUsed = false
                }.format(value(r, id))
            } else String.format(locale, "%.2f", value(r, id)).removeSuffix(if (en) ".00" else ",00")
            if (!titled) {
                if (id == "totalKm") "$amount KM" else amount
            } else {
            val money = value(r, id)
            // Values below one real are spoken in cents for totals and balances.
            val sum = if (kotlin.math.abs(money) > 0.0 && kotlin.math.abs(money) < 1.0) "${kotlin.math.round(money * 100).toInt()} ${if (en) "cents" else "centavos"}" else amount
            if (en) when (id) {
                "totalKm" -> "$amount kilometers total"
                "perKm" -> "$amount Brazilian reais per kilometer"
                else -> when (id) {
                    "fare" -> "Gross total $sum"
                    "perMin" -> "$amount Brazilian reais per minute"
                    "totalMin" -> "Total time $amount minutes"
                    "perHour" -> "$amount Brazilian reais per hour"
                    "estimatedBalance" -> "Net $sum"
                    "estimatedCost" -> "Cost $sum"
                    else -> error("Unknown metric")
                }
            } else when (id) {
                "totalKm" -> "$amount KM total"
                "perKm" -> "$amount reais por quilômetro"
                else -> when (id) {
                    "fare" -> "Total bruto $sum"
                    "perMin" -> "$amount reais por minuto"
                    "totalMin" -> "Tempo total $amount minutos"
                    "perHour" -> "$amount reais por hora"
                    "estimatedBalance" -> "Líquido $sum"
                    "estimatedCost" -> "Custo $sum"
                    else -> error("Unknown metric")
                }
            }
            }
        }
        val app = when (provider) { "com.ubercab.driver" -> "Uber"; "com.app99.driver" -> "99"; else -> null }
        // The intro appears only in the titled styles and only when a recognised provider is
        // passed in.
        val intro = if (titled && app != null) "$app. " else ""
        val cue = when (style) {
            "partner" -> when (r.grade) {
                "BOA" -> if (en) "Great ride" else "Ótima corrida"
                "ATENÇÃO" -> if (en) "Your choice" else "Você escolhe"
                else -> if (en) "Let it pass" else "Deixa passar"
            }
            "together" -> when (r.grade) {
                "BOA" -> if (en) "Let's go, this one's good" else "Bora que é boa"
                "ATENÇÃO" -> if (en) "Maybe go for this one" else "Se pá vai nessa"
                else -> if (en) "Leave it, very poor" else "Deixa quieto, muito ruim"
            }
            else -> null
        }
        // This check runs after the cue is chosen, so a result with no metrics left to speak
        // returns empty even when it has a grade.
        if (pieces.isEmpty()) return ""
        // Example: "Bora que é boa. 2,5 KM total. 1,80 reais por quilômetro."
        return cue?.let { "$it. " }.orEmpty() + intro + pieces.joinToString(". ") + "."
    }

    /**
     * Returns an empty string whatever the language or style.
     */
    fun incompleteSentence(lang: String, style: String?): String = ""
}
