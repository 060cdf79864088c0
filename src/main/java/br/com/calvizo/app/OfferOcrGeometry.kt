/*
 * Finds the left edge of a minute label among OCR words. It also flags com.ubercab.driver screens
 * where, of exactly two leg lines, the lower one's minutes start well to the right of the upper
 * one's, measured against line height.
 */
package br.com.calvizo.app

object OfferOcrGeometry {
    private val number = Regex("[0-9l]+(?:[.,][0-9l]+)?", RegexOption.IGNORE_CASE)

    /**
     * Left edge of the number glued to or preceding "min"; null unless exactly one word matches.
     */
    fun minuteLeft(words: List<Word>): Int? = words.mapIndexedNotNull { index, word ->
        when {
            word.text.contains(Regex("^[0-9l]+(?:[.,][0-9l]+)?min(?:utos?)?\\b", RegexOption.IGNORE_CASE)) -> word.left
            word.text.contains(Regex("^min(?:utos?)?(?:\\b|\\()", RegexOption.IGNORE_CASE)) ->
                words.getOrNull(index - 1)?.takeIf { number.matches(it.text) }?.left
            else -> null
        }
    }.singleOrNull()

    fun ambiguousMinutes(lines: List<OfferOcrFocus.Line>, provider: String?): Boolean {
        if (provider != "com.ubercab.driver") return false
        val legs = lines.filter { line ->
            AutomaticOfferRules.observedLegCandidate
                .findAll(AutomaticOfferRules.normalizeKnownLegs(line.text, provider)).count() == 1
        }.sortedBy { it.top }
        if (legs.size != 2) return false
        val first = legs[0].timeLeft ?: return false
        val second = legs[1].timeLeft ?: return false
        val height = maxOf(
            legs[0].bottom - legs[0].top,
            legs[1].bottom - legs[1].top,
        )
        // With a line height of 40 the threshold is 26, so lefts of 100 and 130 (a gap of 30) give
        // true; a leftward shift never counts.
        return height > 0 && second - first > height * 0.65
    }

    data class Word(val text: String, val left: Int)
}
