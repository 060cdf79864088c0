/*
 * Replaces Unicode line separators and special spaces with plain ones, and flags fares grouped by
 * such spaces.
 */
package br.com.calvizo.app

import kotlin.text.Regex
import kotlin.text.RegexOption

object OfferTextSpacing {
    /**
     * Matches amounts like "R$ 1 234,50" grouped with no-break, narrow or thin spaces, which
     * become plain spaces after normalize.
     */
    private val groupedMoney = Regex(
        """r\$[\s\u00A0\u202F\u2007\u2009]*[0-9]{1,6}(?:[\u00A0\u202F\u2007\u2009][0-9]{3})+(?:[.,][0-9]{1,2})?""",
        RegexOption.IGNORE_CASE,
    )

    fun ambiguousFare(text: String): Boolean = groupedMoney.containsMatchIn(text)

    // Line/paragraph separators become newlines; other non-ASCII spaces become a plain space.
    private fun mapped(character: Char): Char {
        if (character == '\u2028' || character == '\u2029') return '\n'
        if (character.code > 0x7F && (character.isWhitespace() || Character.isSpaceChar(character))) return ' '
        return character
    }

    fun normalize(text: String): String {
        // Returns the original string when no character maps differently; otherwise it copies the
        // unchanged prefix and maps the rest.
        val firstChanged = text.indices.firstOrNull { index ->
            mapped(text[index]) != text[index]
        } ?: return text
        val result = StringBuilder(text.length)
        result.append(text, 0, firstChanged)
        for (index in firstChanged until text.length) result.append(mapped(text[index]))
        return result.toString()
    }
}
