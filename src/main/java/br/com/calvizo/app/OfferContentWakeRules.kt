/*
 * Builds a hash of an offer screen's fare, minute and distance tokens, or returns null when the
 * provider is not in AutomaticOfferRules.packages, the text exceeds 12,000 characters,
 * sensitiveScreen or termination match, any token kind is absent, or no live action, incomplete
 * candidate or exactly two observed legs are found.
 */
package br.com.calvizo.app

object OfferContentWakeRules {
    private val money = Regex("r\\$\\s*[0-9]+(?:[.,][0-9]+)?", RegexOption.IGNORE_CASE)
    private val minutes = Regex("[0-9]+(?:[.,][0-9]+)?\\s*min(?:utos?)?\\b", RegexOption.IGNORE_CASE)
    private val distance = Regex("[0-9]+(?:[.,][0-9]+)?\\s*(?:km|m)\\b", RegexOption.IGNORE_CASE)

    fun signature(text: String, provider: String?): Int? {
        return if (!(provider in AutomaticOfferRules.packages) || text.length > 12_000 || AutomaticOfferRules.sensitiveScreen(text, false) || OfferDecisionRules.termination(text) != null) null else {
            val normalized = AutomaticOfferRules.normalizeKnownLegs(text, provider)
            // Lowercasing and stripping whitespace make "R$ 12,50" and "r$12,50" the same token.
            val fare = money.findAll(normalized).map { it.value.lowercase().replace("\\s+".toRegex(), "") }.toList()
            val time = minutes.findAll(normalized).map { it.value.lowercase().replace("\\s+".toRegex(), "") }.toList()
            val km = distance.findAll(normalized).map { it.value.lowercase().replace("\\s+".toRegex(), "") }.toList()
            // The hash covers provider plus the three token lists in order, so reordered or
            // repeated tokens change it.
            if (fare.isEmpty() || time.isEmpty() || km.isEmpty()) null else if (!(AutomaticOfferRules.hasLiveAction(text, provider) || AutomaticOfferRules.incompleteCandidate(text, provider) || AutomaticOfferRules.observedLegCandidate.findAll(normalized).count() == 2)) null else listOf(provider, fare, time, km).hashCode()
        }
    }
}
