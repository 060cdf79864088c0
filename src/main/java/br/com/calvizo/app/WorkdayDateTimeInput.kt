/*
 * Masks free text as a dd/MM/uuuu HH:mm date-time and converts it to epoch milliseconds in the
 * system default zone. Every function first cuts input down to at most twelve digits, and the
 * cursor helpers map positions between digit counts and the masked text.
 */
package br.com.calvizo.app

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object WorkdayDateTimeInput {
    private val pattern = DateTimeFormatter
        .ofPattern("dd/MM/uuuu HH:mm")
        .withResolverStyle(ResolverStyle.STRICT)

    fun digits(value: String) =
        value.filter { it in '0'..'9' }.take(12)

    fun format(value: String): String = buildString {
        digits(value).forEachIndexed { index, digit ->
            when (index) {
                // A separator is written before the digit at that index, so none trails;
                // 311220240830 becomes 31/12/2024 08:30.
                2, 4 -> append('/')
                8 -> append(' ')
                10 -> append(':')
            }
            append(digit)
        }
    }

    fun parse(value: String): Long? {
        if (digits(value).length != 12) return null
        // STRICT resolution rejects impossible dates such as 31/02, and runCatching turns that
        // into null.
        return runCatching {
            LocalDateTime.parse(format(value), pattern)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
    }

    /**
     * Converts a count of typed digits into the matching position inside the
     * formatted text.
     */
    fun displayedOffset(raw: String, offset: Int): Int {
        val masked = format(raw)
        val wanted = offset.coerceIn(0, digits(raw).length)
        if (wanted == 0) return 0
        var retained = 0
        // Raw 3112 masks to 31/1, with digits at indices 0, 1, 3 and 4, so offset 3 returns 4.
        masked.forEachIndexed { index, character ->
            if (character in '0'..'9' && ++retained == wanted) return index + 1
        }
        return masked.length
    }

    /**
     * Counts the digits that precede [offset] in the formatted text.
     */
    fun digitOffset(raw: String, offset: Int): Int =
        format(raw)
            .take(offset.coerceAtLeast(0))
            .count { it in '0'..'9' }
}
