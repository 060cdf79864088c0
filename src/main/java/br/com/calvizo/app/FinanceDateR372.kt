package br.com.calvizo.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Normalizes every financial date to and from the Brazilian form users read.
 *
 * Entering 14/02/2026 yields 2026-02-14. Dates stored in ISO form are
 * displayed in the Brazilian format. Values that do not parse stay unchanged.
 */
internal object FinanceDateR372 {
    /**
     * STRICT with uuuu rejects impossible dates such as 31/02/2026.
     */
    private val brazil = DateTimeFormatter.ofPattern("dd/MM/uuuu")
        .withResolverStyle(ResolverStyle.STRICT)
    private val iso = DateTimeFormatter.ISO_LOCAL_DATE
        .withResolverStyle(ResolverStyle.STRICT)

    private fun parsed(raw: String): LocalDate? =
        runCatching { LocalDate.parse(raw, brazil) }.getOrNull()
            ?: runCatching { LocalDate.parse(raw, iso) }.getOrNull()

    fun display(stored: String): String = parsed(stored)?.format(brazil) ?: stored

    /**
     * Returns null, not the raw text, when nothing parses.
     */
    fun canonical(entered: String): String? = parsed(entered)?.format(iso)

    fun input(entered: String): String {
        // Dashed text is read as stored ISO; unparseable text returns unchanged.
        if (entered.contains('-')) return display(entered)
        // Keeps at most eight digits: 1402202 becomes 14/02/202.
        val digits = entered.filter(Char::isDigit).take(8)
        return buildString {
            digits.forEachIndexed { index, character ->
                if (index == 2 || index == 4) append('/')
                append(character)
            }
        }
    }

    data class Edit(val text: String, val start: Int, val end: Int)

    /** Mantém o cursor pela quantidade de dígitos antes dele, nunca em posição fixa. */
    fun edit(entered: String, start: Int, end: Int): Edit {
        val text = input(entered)
        val digits = text.count(Char::isDigit)

        fun cursor(offset: Int): Int {
            val bounded = offset.coerceIn(0, entered.length)
            // Unparseable dashed text is left as typed, so offsets stay valid.
            if (entered.contains('-') && text == entered) return bounded
            // Entered 1402 with cursor 4 counts four digits, landing at 5 in 14/02.
            val symbolic = entered.take(bounded).count(Char::isDigit).coerceAtMost(digits)
            var position = 0
            var seen = 0
            while (position < text.length && seen < symbolic) {
                if (text[position].isDigit()) seen++
                position++
            }
            // A typed slash moves the cursor past the inserted one.
            if (bounded > 0 && !entered[bounded - 1].isDigit() &&
                position < text.length && text[position] == '/') position++
            return position
        }

        return Edit(text, cursor(start), cursor(end))
    }
}
