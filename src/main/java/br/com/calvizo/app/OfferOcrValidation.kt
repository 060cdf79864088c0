/*
 * Double-checks a parsed com.ubercab.driver or com.app99.driver offer against its OCR text. It
 * keeps the offer only when the fare is backed by a readable cents amount, or by a whole fare that
 * matches a single displayed per-km rate. check runs its rejections in order: ambiguous fare
 * spacing, misplaced minute labels, implausible speed, then per-km rates that disagree with the
 * shown distances. Each failure becomes a Review carrying a message.
 */
package br.com.calvizo.app

import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.pow

object OfferOcrValidation {
    /**
     * Matches R$ amounts with two decimals, written either with thousands dots and comma cents or
     * with up to six digits; amounts followed by /km, /min or /h are excluded, so rates never
     * confirm a fare.
     */
    private val cents = Regex(
        "r\\$\\s*([0-9]{1,3}(?:\\.[0-9]{3})*,[0-9]{2}|[0-9]{1,6}[.,][0-9]{2})(?![0-9.,])(?!\\s*/\\s*(?:km|min|h)\\b)",
        RegexOption.IGNORE_CASE,
    )

    private fun rateContradictsDisplayedDistances(
        content: String,
        offer: ExtractedOffer,
        rate: Double,
    ): Boolean {
        val cleaned = Normalizer.normalize(content, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("\\bmninutos?\\b", RegexOption.IGNORE_CASE), "minutos")
        val displayed = AutomaticOfferRules.observedLegCandidate
            .findAll(AutomaticOfferRules.normalizeKnownLegs(cleaned, "com.ubercab.driver")).toList()
        // Anything other than exactly two legs is not treated as a contradiction, whereas a leg
        // lacking a parsable "(x km)" is.
        if (displayed.size != 2) return false
        val displayedKm = displayed.map { leg ->
            Regex("\\(\\s*([0-9]+(?:[.,][0-9]+)?)\\s*km\\s*\\)")
                .find(leg.value)?.groupValues?.get(1) ?: return true
        }
        val distances = displayedKm.map { it.replace(',', '.').toDoubleOrNull() ?: return true }
        if (
            abs(distances[0] - offer.pickupKm) > .0001 ||
            abs(distances[1] - offer.rideKm) > .0001
        ) {
            return true
        }
        // Each shown value adds half of its last decimal place: "2,5" adds 0.05, and a value
        // without decimals adds 0.5.
        val displayedRounding = displayedKm.sumOf { value ->
            .5 * 10.0.pow(-value.substringAfter('.', value.substringAfter(',', "")).length)
        }
        val totalDistance = offer.pickupKm + offer.rideKm
        val lowestDerived = offer.fare / (totalDistance + displayedRounding)
        val highestDerived = if (totalDistance > displayedRounding) {
            offer.fare / (totalDistance - displayedRounding)
        } else Double.POSITIVE_INFINITY
        // A fare of 20 over 2,5 + 7,5 km with a margin of 0.1 allows rates of about 1.98–2.02,
        // plus 0.0055, so 2,00 passes and 2,10 contradicts.
        return rate < lowestDerived - .0055 || rate > highestDerived + .0055
    }

    fun check(
        text: String,
        provider: String?,
        parsed: OfferParseResult,
        lines: List<OfferOcrFocus.Line> = emptyList(),
    ): OfferParseResult {
        if (parsed !is OfferParseResult.Ready || provider !in setOf("com.ubercab.driver", "com.app99.driver")) {
            return parsed
        }
        if (OfferTextSpacing.ambiguousFare(text)) {
            return OfferParseResult.Review(
                "Preço com separação numérica ambígua; repetir leitura sem inferir valor.",
            )
        }
        val content = OfferTextSpacing.normalize(text)
        val offer = parsed.offer
        if (OfferOcrGeometry.ambiguousMinutes(lines, provider)) {
            return OfferParseResult.Review(
                "Ícone junto aos minutos; repetir captura sem alterar os números.",
            )
        }
        val distances = listOf(
            offer.pickupKm to offer.pickupMin,
            offer.rideKm to offer.rideMin,
        )
        // Speeds above 200 km/h fail, e.g. 5 km in 1 min is 300 km/h; zero or negative minutes are
        // skipped, which avoids dividing by zero.
        if (distances.any { (distance, duration) -> duration > 0 && 60 * distance / duration > 200 }) {
            return OfferParseResult.Review(
                "Distância e tempo incompatíveis; repetir captura sem inferir separador.",
            )
        }
        val confirmsFare = cents.findAll(content).mapNotNull { match ->
            val value = match.groupValues[1]
            (if (',' in value) value.replace(".", "").replace(',', '.') else value).toDoubleOrNull()
        }.any { abs(it - offer.fare) < .0001 }
        // Needs a line holding only "R$" and the integer fare, so a fare of 25.0 requires a line
        // like "R$ 25".
        val wholeFareRendering = offer.fare % 1.0 == 0.0 &&
            Regex(
                "(?m)^\\s*r\\$\\s*${offer.fare.toLong()}\\s*$",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(content)
        val exposedRates = Regex(
            "r\\$\\s*([0-9]+[.,][0-9]{2})\\s*/\\s*km\\b",
            RegexOption.IGNORE_CASE,
        )
            .findAll(content)
            .mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
            .distinct()
            .toList()
        // Unlike exposedRates, this also accepts an "Rs" prefix, so more readings can raise a
        // contradiction.
        val contradictionRates = Regex(
            "r(?:\\$|s)\\s*([0-9]+[.,][0-9]{2})\\s*/\\s*km\\b",
            RegexOption.IGNORE_CASE,
        )
            .findAll(content)
            .mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
            .distinct()
            .toList()
        if (
            provider == "com.ubercab.driver" &&
            offer.pickupKm + offer.rideKm > 0.0 &&
            (
                contradictionRates.size > 1 ||
                    (
                        contradictionRates.size == 1 &&
                            rateContradictsDisplayedDistances(
                                content,
                                offer,
                                contradictionRates.single(),
                            )
                        )
                )
        ) {
            return OfferParseResult.Review(
                "Distância e taxa exibida divergentes; repetir captura sem inferir valores.",
            )
        }
        // A fare of 25 over 10 km gives 2.50, which is confirmed by a single shown rate within
        // 0.011 of it.
        val confirmsEffectiveRate = wholeFareRendering &&
            exposedRates.size == 1 &&
            offer.pickupKm + offer.rideKm > 0.0 &&
            abs(offer.fare / (offer.pickupKm + offer.rideKm) - exposedRates.single()) <= .011

        return if (confirmsFare || confirmsEffectiveRate) {
            parsed
        } else {
            OfferParseResult.Review(
                "Preço sem centavos legíveis ou taxa independente compatível; repetir captura sem inferir separador.",
            )
        }
    }
}
