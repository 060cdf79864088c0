/*
 * Chooses a field's number format from its label and converts values between stored, editing and
 * display text, delegating cents and hours handling to NumericInputFormatsR335.
 */
package br.com.calvizo.app

import java.math.BigDecimal

object NumericFieldRulesR345 {
    fun format(label: String): RefinedNumberFormat {
        val key = label.lowercase()
        // Only MONEY or DECIMAL come from labels, never HOURS.
        return if ((key.contains("") || key.contains("")) &&
            !Regex("").containsMatchIn(key)
        ) RefinedNumberFormat.MONEY else RefinedNumberFormat.DECIMAL
    }

    /**
     * Accepts a comma as decimal separator; unparsable or negative input yields null, e.g. "1,5"
     * gives 1.5 and "-2" gives null.
     */
    private fun decimal(raw: String): BigDecimal? =
        runCatching { BigDecimal(raw.trim().replace(',', '.')) }.getOrNull()?.takeIf { it.signum() >= 0 }

    /**
     * Cents mode needs MONEY and a blank value or at most two decimals after stripping zeros:
     * "12.500" qualifies, "1.234" does not.
     */
    fun usesCents(value: String, format: RefinedNumberFormat): Boolean =
        format == RefinedNumberFormat.MONEY && (value.isBlank() || decimal(value)?.stripTrailingZeros()?.scale()?.let { it <= 2 } == true)

    fun begin(value: String, format: RefinedNumberFormat, cents: Boolean): String =
        if (cents) NumericInputFormatsR335.moneyEditingDigits(value)
        else if (format == RefinedNumberFormat.HOURS) NumericInputFormatsR335.display(value, format, false) else value

    fun edit(raw: String, format: RefinedNumberFormat, cents: Boolean): String? {
        // Cents mode accepts digits only; hours also allow a colon.
        val pattern = if (cents) Regex("[0-9]*") else if (format == RefinedNumberFormat.HOURS) Regex("[0-9.,:]*") else Regex("[0-9.,]*")
        // Over 24 characters or a disallowed character returns null so the caller can reject the
        // keystroke.
        if (raw.length > 24 || !pattern.matches(raw)) return null
        return if (cents) NumericInputFormatsR335.moneyInputToCanonical(raw)
        else if (format == RefinedNumberFormat.HOURS) NumericInputFormatsR335.hourFieldValue(raw) else raw
    }

    fun display(value: String, format: RefinedNumberFormat, english: Boolean = false): String {
        if (value.isBlank()) return value
        val parsed = decimal(value)
        // DECIMAL values, and money with more than two decimals, are shown as plain numbers, e.g.
        // "2.50" shows "2,5" unless english; unparsable text is returned unchanged.
        return if (format == RefinedNumberFormat.DECIMAL || (format == RefinedNumberFormat.MONEY && !usesCents(value, format)))
            parsed?.stripTrailingZeros()?.toPlainString()?.replace('.', if (english) '.' else ',')?.let { if (format == RefinedNumberFormat.MONEY) "" + it else it } ?: value
        else NumericInputFormatsR335.display(value, format, english)
    }

    fun adjust(value: String, delta: Double): String? {
        val parsed = decimal(value) ?: return null
        if (delta.isNaN() || delta.isInfinite()) return null
        // Result is clamped at zero, e.g. "1,5" with delta -2 gives "0".
        return parsed.add(BigDecimal.valueOf(delta)).max(BigDecimal.ZERO).stripTrailingZeros().toPlainString()
    }
}
