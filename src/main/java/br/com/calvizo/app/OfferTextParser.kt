/*
 * Turns text read from an offer screenshot into a Ready ExtractedOffer, or into a Review result
 * with a reason. After normalizing, it needs exactly one distinct fare and exactly one embarque
 * and one desembarque segment, and the numbers must then pass range checks. Each failed check
 * returns early.
 */
package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object OfferTextParser {
    /**
     * Amounts are either dot-grouped thousands with optional comma cents, or up to six plain
     * digits with one or two decimals. The lookahead rejects a match followed by a digit,
     * separator or letter, so "r$ 1234567" yields nothing rather than 123456.
     */
    private val farePattern = Regex(
        """r\$\s*([0-9]{1,3}(?:\.[0-9]{3})+(?:,[0-9]{1,2})?|[0-9]{1,6}(?:[,.][0-9]{1,2})?)(?![0-9.,\p{L}])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches "minutes then km para o embarque/desembarque". Accents were already stripped, so
     * "até" arrives as ate. Group 3 is the segment kind.
     */
    private val segmentPattern = Regex(
        """([0-9]+(?:[,.][0-9]+)?)\s*(?:minutos?|mins?)\s*(?:e|,|[·•-])?\s*([0-9]+(?:[,.][0-9]+)?)\s*km\s*(?:para|ate)\s*(?:o|a)?\s*(embarque|desembarque)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Same as segmentPattern with km before minutes; matches from both are merged below.
     */
    private val reversePattern = Regex(
        """([0-9]+(?:[,.][0-9]+)?)\s*km\s*(?:e|,|[·•-])?\s*([0-9]+(?:[,.][0-9]+)?)\s*(?:minutos?|mins?)\s*(?:para|ate)\s*(?:o|a)?\s*(embarque|desembarque)""",
        RegexOption.IGNORE_CASE,
    )

    private data class Segment(val km: Double, val minutes: Double, val kind: String)

    // Strips accents, lowercases and collapses whitespace so the patterns can match plain ASCII text.
    private fun normalized(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[\\u00A0\\t]+"), " ")
        .replace(Regex("\\s+"), " ")

    // Parses a Brazilian-formatted amount: comma as decimal separator, dot as thousands separator.
    private fun value(text: String): Double? {
        // For example, "1.234,56" becomes 1234.56 and "1.234" becomes 1234, while "12.5" has no
        // three-digit group and stays 12.5.
        val cleaned = when {
            text.contains(',') -> text.replace(".", "").replace(',', '.')
            Regex("[0-9]+\\.[0-9]{3}").matches(text) -> text.replace(".", "")
            else -> text
        }
        val parsed = cleaned.toDoubleOrNull() ?: return null
        return parsed.takeIf { it.isFinite() && it >= 0.0 }
    }

    fun parse(text: String): OfferParseResult {
        if (text.isBlank() || text.length > 30_000) {
            return OfferParseResult.Review("Imagem sem texto utilizável ou texto excessivo.")
        }
        val prepared = normalized(text)
        // distinct lets the same amount shown twice count once; two different amounts fail the
        // size check below.
        val fares = farePattern.findAll(prepared).mapNotNull { value(it.groupValues[1]) }.distinct().toList()
        if (fares.size != 1 || fares.single() <= 0.0) {
            return OfferParseResult.Review("Valor da oferta ausente ou mais de um valor monetário identificado. Confira manualmente.")
        }

        val segments = buildList {
            for (result in segmentPattern.findAll(prepared)) {
                // Segment numbers only swap the comma for a dot, so "1.234 km" is read as 1.234.
                val minutes = result.groupValues[1].replace(',', '.').toDoubleOrNull()
                val km = result.groupValues[2].replace(',', '.').toDoubleOrNull()
                if (minutes != null && km != null) add(Segment(km, minutes, result.groupValues[3]))
            }
            for (result in reversePattern.findAll(prepared)) {
                val km = result.groupValues[1].replace(',', '.').toDoubleOrNull()
                val minutes = result.groupValues[2].replace(',', '.').toDoubleOrNull()
                if (km != null && minutes != null) add(Segment(km, minutes, result.groupValues[3]))
            }
        }
        // distinct uses data class equality, so identical segments found twice, even once by each
        // pattern, count once.
        val pickups = segments.filter { it.kind == "embarque" }.distinct()
        val rides = segments.filter { it.kind == "desembarque" }.distinct()
        if (pickups.size != 1 || rides.size != 1) {
            return OfferParseResult.Review("Não foi possível identificar de forma única os trechos de embarque e desembarque.")
        }
        val pickup = pickups.single()
        val ride = rides.single()
        val fare = fares.single()
        // Pickup may be zero but the ride must be positive, and the combined distance and the
        // combined time are each capped at 1000.
        if (pickup.km < 0.0 || pickup.minutes < 0.0 || ride.km <= 0.0 || ride.minutes <= 0.0 ||
            pickup.km + ride.km > 1_000.0 || pickup.minutes + ride.minutes > 1_000.0
        ) {
            return OfferParseResult.Review("Distância ou tempo fora dos limites de validação. Corrija manualmente.")
        }
        return OfferParseResult.Ready(
            ExtractedOffer(
                fare = fare,
                pickupKm = pickup.km,
                pickupMin = pickup.minutes,
                rideKm = ride.km,
                rideMin = ride.minutes,
                sourceLabel = "Dados extraídos de uma imagem enviada manualmente. Confira todos os campos antes de calcular.",
            ),
        )
    }
}
