/*
 * Converts money text to whole cents and back. parse validates user input in Brazilian or English
 * number formats, legacy and exact read stored values, and balance sums signed rows. Amounts
 * travel as Long cents, so arithmetic uses exact operations and reports overflow as null or
 * TOO_LARGE. Each Issue maps to a bilingual text through message.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode

object FinanceMoneyR325 {
    data class Input(val cents: Long? = null, val issue: Issue? = null)
    data class Balance(val cents: Long?, val legacyFraction: Boolean = false)
    data class Display(val cents: Long?, val legacyFraction: Boolean = false, val original: String? = null)

    enum class Issue { REQUIRED, INVALID, PRECISION, NON_POSITIVE, TOO_LARGE }

    /**
     * Checks run in order, so the first failing check decides the issue. For example, "1.234,5"
     * normalizes to "1234.5" and yields 123450 cents, while "0,001" stops at PRECISION before the
     * sign check.
     */
    fun parse(raw: String): Input {
        if (raw.isBlank()) return Input(issue = Issue.REQUIRED)
        if (raw.length > 32) return Input(issue = Issue.TOO_LARGE)
        val normalized = decimalText(raw) ?: return Input(issue = Issue.INVALID)
        if (normalized.substringAfter('.', "").length > 2) return Input(issue = Issue.PRECISION)
        val decimal = runCatching { BigDecimal(normalized) }.getOrNull() ?: return Input(issue = Issue.INVALID)
        if (decimal.signum() <= 0) return Input(issue = Issue.NON_POSITIVE)
        val cents = runCatching { decimal.movePointRight(2).longValueExact() }.getOrNull()
            ?: return Input(issue = Issue.TOO_LARGE)
        return Input(cents = cents)
    }

    /**
     * Rejects zero or negative cents. For example, 150 becomes 1.50 with scale 2.
     */
    fun storedAmount(cents: Long): BigDecimal {
        require(cents > 0L)
        return BigDecimal.valueOf(cents, 2)
    }

    fun input(cents: Long, english: Boolean = false): String {
        val plain = BigDecimal.valueOf(cents, 2).toPlainString()
        return if (english) plain else plain.replace('.', ',')
    }

    /**
     * Blank or zero-valued text starts from 0, and any other text must pass parse or null is
     * returned. The result is clamped at 0, so "1,50" with -200 gives "0,00".
     */
    fun adjust(raw: String, deltaCents: Long, english: Boolean): String? {
        val current = when {
            raw.isBlank() || decimalText(raw)?.let { runCatching { BigDecimal(it).signum() == 0 }.getOrDefault(false) } == true -> 0L
            else -> parse(raw).cents ?: return null
        }
        val next = runCatching { Math.addExact(current, deltaCents).coerceAtLeast(0L) }.getOrNull() ?: return null
        return input(next, english)
    }

    /**
     * Rounds half up to cents and flags values with more than two significant decimals. For
     * example, "1.005" gives 101 cents flagged, but "1.500" is not flagged. Unparsable, negative
     * or overflowing text leaves cents null.
     */
    fun legacy(raw: String): Display {
        val parsed = runCatching { BigDecimal(raw) }.getOrNull()
        if (parsed == null || parsed.signum() < 0) return Display(null, original = raw)
        val rounded = runCatching {
            parsed.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact()
        }.getOrNull()
        return Display(rounded, parsed.stripTrailingZeros().scale() > 2, raw)
    }

    /**
     * Reads all-digit text as cents, keeping it only if it is positive and fits a Long.
     */
    fun exact(raw: String): Display = Display(raw.takeIf { it.matches(Regex("[0-9]+")) }?.toLongOrNull()?.takeIf { it > 0L })

    /**
     * Income rows add and other rows subtract. One null cents or an overflow makes the total null,
     * while the fraction flag still covers every row.
     */
    fun balance(rows: List<Pair<Display, Boolean>>): Balance {
        var total = 0L
        var fraction = rows.any { it.first.legacyFraction }
        for ((row, income) in rows) {
            val value = row.cents ?: return Balance(null, fraction)
            total = runCatching { Math.addExact(total, if (income) value else Math.negateExact(value)) }
                .getOrNull() ?: return Balance(null, fraction)
        }
        return Balance(total, fraction)
    }

    fun message(issue: Issue, english: Boolean): String = when (issue) {
        Issue.REQUIRED -> if (english) "Enter the amount." else "Informe o valor."
        Issue.INVALID -> if (english) "Review the amount; use digits and a decimal separator." else "Revise o valor; use algarismos e um separador decimal."
        Issue.PRECISION -> if (english) "Use at most two decimal places. The amount was not rounded or saved." else "Use no máximo duas casas decimais. O valor não foi arredondado nem salvo."
        Issue.NON_POSITIVE -> if (english) "Enter an amount of at least BRL0.01." else "Informe um valor de pelo menos R$0,01."
        Issue.TOO_LARGE -> if (english) "The amount exceeds the supported cents limit." else "O valor ultrapassa o limite de centavos suportado."
    }

    /**
     * Accepts plain digits with one comma or dot, dot-grouped thousands with a comma fraction, or
     * comma-grouped thousands with a dot fraction. "1.234" matches the plain form, so parse sees
     * three decimals.
     */
    private fun decimalText(raw: String): String? {
        val value = raw.trim()
        return when {
            value.matches(Regex("[0-9]+(?:[.,][0-9]+)?")) -> value.replace(',', '.')
            value.matches(Regex("[0-9]{1,3}(?:\\.[0-9]{3})+,[0-9]+")) -> value.replace(".", "").replace(',', '.')
            value.matches(Regex("[0-9]{1,3}(?:,[0-9]{3})+\\.[0-9]+")) -> value.replace(",", "")
            else -> null
        }
    }
}
