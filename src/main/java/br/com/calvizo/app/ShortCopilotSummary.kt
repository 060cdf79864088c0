/*
 * Builds a short summary of a TripResult in Portuguese, or in English when language is "en".
 * Labeled figures are joined by ". " and the summary ends with a period. Each figure appears only
 * when it is finite and in range.
 */
package br.com.calvizo.app

import java.util.Locale
import kotlin.math.abs

object ShortCopilotSummary {
    fun sentence(
        result: TripResult,
        consumptionKmPerLiter: Double?,
        language: String = "pt"
    ): String {
        // Any grade outside SignalAppearance.grades gives an empty string.
        if (result.grade !in SignalAppearance.grades) return ""
        val en = language == "en"
        val parts = mutableListOf<String>()
        consumptionKmPerLiter?.takeIf { it.isFinite() && it > 0.0 }?.let {
            val label = if (en) "Kilometers per liter" else "Quilômetros por litro"
            parts += "$label: ${sentenceNumber(en, it)}"
        }
        if (result.totalKm.isFinite() && result.totalKm > 0.0) {
            val label = if (en) "Total kilometers" else "Quilômetros totais"
            parts += "$label: ${sentenceNumber(en, result.totalKm, 1)}"
        }
        if (result.costConfigured && result.estimatedBalance.isFinite()) {
            val label = if (en) {
                if (result.estimatedBalance < 0) "Estimated loss" else "Estimated profit"
            } else {
                if (result.estimatedBalance < 0) "Prejuízo estimado" else "Lucro estimado"
            }
            // The sign chooses the profit or loss label and the amount is shown unsigned, so -12.5
            // prints as Estimated loss: 12.5.
            parts += "$label: ${sentenceNumber(en, abs(result.estimatedBalance))}"
        }
        if (result.costConfigured && result.estimatedCost.isFinite() && result.estimatedCost >= 0.0) {
            val label = if (en) "Estimated cost" else "Custo estimado"
            parts += "$label: ${sentenceNumber(en, result.estimatedCost)}"
        }
        if (result.totalMin.isFinite() && result.totalMin > 0.0) {
            val value = sentenceNumber(en, result.totalMin, 0)
            val unit = if (en) {
                // The singular form is chosen from the rounded text, so 1.4 minutes prints as 1
                // minute.
                if (value == "1") "minute" else "minutes"
            } else {
                if (value == "1") "minuto" else "minutos"
            }
            parts += "$value $unit"
        }
        // Gross per hour is shown only when total minutes are positive.
        if (result.totalMin.isFinite() && result.totalMin > 0.0 && result.perHour.isFinite() && result.perHour >= 0.0) {
            val value = sentenceNumber(en, result.perHour)
            parts += if (en) "Gross: $value reais per hour" else "Bruto: $value reais por hora"
        }
        // With no parts the result is empty rather than a lone period.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(". ", postfix = ".").orEmpty()
    }

    /**
     * The output uses the locale's decimal mark and drops trailing zeros. For example, 12.60
     * becomes 12.6, or 12,6 in pt-BR, and 64.00 becomes 64. With decimals 0 the value stays a
     * rounded whole number.
     */
    private fun sentenceNumber(en: Boolean, value: Double, decimals: Int = 2): String =
        String.format(if (en) Locale.US else Locale.forLanguageTag("pt-BR"), "%.${decimals}f", abs(value))
            .let { if (decimals == 0) it else it.trimEnd('0').trimEnd('.', ',') }

    /**
     * Runs sentence on a fixed TripResult with a consumption of 10.5.
     */
    fun sample(language: String = "pt"): String =
        sentence(
            TripResult(32.0, 12.0, 30.0, 80.0 / 30.0, 64.0, 64.0 / 60.0, 12.6, 19.4, "BOA"),
            10.5,
            language
        )
}
