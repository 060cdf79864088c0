/*
 * Formats and parses the app's hour, minute, money and plain decimal fields, in Brazilian
 * Portuguese or US English. The input parsers turn typed text into canonical dot-separated
 * strings, or null when the text is rejected. Hour fields keep rejected text behind a marker
 * prefix. display turns a stored string back into readable text for a RefinedNumberFormat. The
 * money helpers map between the raw digit string and the masked "R$ 0,00" text so the cursor can
 * be placed.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

object NumericInputFormatsR335 {
    // Prefix marking an hour field whose raw input could not be parsed.
    private const val INVALID_HOURS = "invalid-hours:"

    /**
     * Prints up to eight fraction digits, rounded half up and without grouping, so 1.5 becomes
     * "1,5" in pt-BR and "1.5" in US English; NaN and infinities print a dash.
     */
    fun decimal(value: Double, english: Boolean = false): String {
        if (value.isNaN() || value.isInfinite()) return "—"
        val formatter = NumberFormat.getNumberInstance(
            if (english) Locale.US else Locale.forLanguageTag("pt-BR")
        )
        formatter.minimumFractionDigits = 0
        formatter.maximumFractionDigits = 8
        formatter.isGroupingUsed = false
        formatter.roundingMode = RoundingMode.HALF_UP
        return formatter.format(value)
    }

    /**
     * Always prints two fraction digits and keeps the locale's grouping, so 1234.5 becomes "R$
     * 1.234,50" in pt-BR; the currency prefix is the same in both languages.
     */
    fun money(value: Double, english: Boolean = false): String {
        if (value.isNaN() || value.isInfinite()) return "—"
        val formatter = NumberFormat.getNumberInstance(
            if (english) Locale.US else Locale.forLanguageTag("pt-BR")
        )
        formatter.minimumFractionDigits = 2
        formatter.maximumFractionDigits = 2
        formatter.roundingMode = RoundingMode.HALF_UP
        return "R$ " + formatter.format(value)
    }

    /**
     * Returns an empty string for blank input, null when the text is rejected, and otherwise
     * decimal hours as plain text. "1:30" gives 1.5. For bare digits the last two are minutes, so
     * "130" gives 1.5, while one or two digits are whole hours, so "12" gives 12. A decimal with a
     * dot or comma passes through, so "1,5" gives 1.5. Minutes above 59 are rejected.
     */
    fun hourInputToDecimal(text: String): String? {
        val raw = text.trim()
        if (raw.isEmpty()) return ""
        val minutes = when {
            raw.matches(Regex("[0-9]{1,6}:[0-9]{2}")) -> {
                val parts = raw.split(':')
                val minute = parts[1].toInt()
                if (minute > 59) return null
                parts[0].toLong() * 60L + minute.toLong()
            }
            raw.matches(Regex("[0-9]{1,8}")) -> {
                if (raw.length <= 2) raw.toLong() * 60L
                else {
                    val minute = raw.takeLast(2).toInt()
                    if (minute > 59) return null
                    raw.dropLast(2).toLong() * 60L + minute.toLong()
                }
            }
            raw.matches(Regex("[0-9]+[.,][0-9]+")) -> {
                val decimal = raw.replace(',', '.').toDoubleOrNull()
                    ?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
                return BigDecimal.valueOf(decimal).stripTrailingZeros().toPlainString()
            }
            else -> return null
        }
        // Twelve digits cover repeating thirds: 20 minutes gives 0.333333333333 before trailing
        // zeros are stripped.
        val value = BigDecimal.valueOf(minutes).divide(
            BigDecimal.valueOf(60L), 12, RoundingMode.HALF_UP
        )
        return value.stripTrailingZeros().toPlainString()
    }

    /**
     * Rejected text is stored behind the marker so display can show it back unchanged.
     */
    fun hourFieldValue(raw: String): String = hourInputToDecimal(raw) ?: "$INVALID_HOURS$raw"
    fun invalidHourField(value: String): Boolean = value.startsWith(INVALID_HOURS)
    fun hourFieldRaw(value: String): String = value.removePrefix(INVALID_HOURS)

    fun hourDisplay(decimalHours: Double): String {
        if (!decimalHours.isFinite() || decimalHours < 0.0 || decimalHours > 1_000_000_000.0) {
            return "—"
        }
        // Rounds to whole minutes first, so 1.999 hours becomes 120 minutes and shows "2:00"
        // rather than "1:60".
        val totalMinutes = (decimalHours * 60.0).roundToLong()
        val hours = totalMinutes / 60L
        val minutes = totalMinutes % 60L
        return "$hours:${minutes.toString().padStart(2, '0')}"
    }

    /**
     * 45 gives "45 Min", 120 gives "2 Hr" and 135 gives "2:15 Hr".
     */
    fun minutesDisplay(minutes: Int): String = when {
        minutes < 0 -> "—"
        minutes < 60 -> "$minutes Min"
        minutes % 60 == 0 -> "${minutes / 60} Hr"
        else -> "${minutes / 60}:${(minutes % 60).toString().padStart(2, '0')} Hr"
    }

    /**
     * Treats the digits as cents, so "12345" becomes "123.45" and "5" becomes "0.05"; anything
     * other than 1 to 18 digits gives null.
     */
    fun moneyInputToCanonical(digits: String): String? {
        if (digits.isEmpty()) return ""
        if (!digits.matches(Regex("[0-9]{1,18}"))) return null
        return BigDecimal(digits).movePointLeft(2).setScale(2).toPlainString()
    }

    /**
     * Reverses moneyInputToCanonical: "123,45" becomes "12345" and "0.05" becomes "5"; unparseable
     * or negative text is returned as is.
     */
    fun moneyEditingDigits(canonical: String): String {
        if (canonical.isBlank()) return ""
        val decimal = canonical.replace(',', '.').toBigDecimalOrNull()
            ?: return canonical
        if (decimal < BigDecimal.ZERO) return canonical
        return decimal.setScale(2, RoundingMode.HALF_UP)
            .movePointRight(2)
            .toPlainString()
    }

    fun moneyMaskedDigits(digits: String, english: Boolean = false): String {
        if (digits.isEmpty()) return ""
        if (!digits.all(Char::isDigit)) return digits
        // Pads to at least three digits so units and two cents always exist: "5" shows "R$ 0,05".
        val padded = digits.padStart(3, '0')
        val decimal = if (english) "." else ","
        return "R$ ${padded.dropLast(2)}$decimal${padded.takeLast(2)}"
    }

    // Maps a cursor offset in the raw digits to the offset in the masked "R$ 0,00" text.
    fun moneyOriginalOffset(digits: String, offset: Int): Int {
        if (digits.isEmpty()) return 0
        val padding = (3 - digits.length).coerceAtLeast(0)
        val paddedLength = digits.length + padding
        // Adds three characters for "R$ ", plus one more for the separator once the index reaches
        // the last two padded digits.
        fun offsetForPaddedIndex(index: Int): Int =
            index + 3 + if (index >= paddedLength - 2) 1 else 0
        // Offset 0 lands before the first real digit, after any padding zeros; any other offset
        // goes just past the masked position of digit offset-1. For "5", offset 0 gives 6 and
        // offset 1 gives 7.
        return if (offset <= 0) offsetForPaddedIndex(padding)
        else 1 + offsetForPaddedIndex(offset.coerceAtMost(digits.length) + padding - 1)
    }

    fun moneyTransformedOffset(digits: String, offset: Int): Int {
        if (digits.isEmpty()) return 0
        // Counts the digits whose end position in the masked text is at or before the offset; for
        // "12345", masked offset 8 gives 4.
        return digits.indices.count { moneyOriginalOffset(digits, it + 1) <= offset }
    }

    fun display(
        raw: String,
        format: RefinedNumberFormat,
        english: Boolean = false
    ): String {
        if (raw.isBlank()) return raw
        if (format == RefinedNumberFormat.HOURS && invalidHourField(raw)) {
            return hourFieldRaw(raw)
        }
        // Text that is unparseable, negative or not finite is shown as stored, and MINUTES also
        // falls back to raw text for fractional values.
        val value = raw.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 } ?: return raw
        return when (format) {
            RefinedNumberFormat.MONEY -> money(value, english)
            RefinedNumberFormat.HOURS -> hourDisplay(value)
            RefinedNumberFormat.MINUTES ->
                if (value % 1.0 == 0.0 && value <= Int.MAX_VALUE) minutesDisplay(value.toInt())
                else raw
            RefinedNumberFormat.DECIMAL -> decimal(value, english)
        }
    }
}
