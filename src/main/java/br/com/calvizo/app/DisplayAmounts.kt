/*
 * Formats optional doubles and cent counts as Brazilian money and distance strings. Each call
 * builds a fresh pt-BR NumberFormat with HALF_UP rounding, and null, infinite or NaN doubles
 * become a fixed placeholder text.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/** Central currency formatter: always 2 decimals, comma decimal separator. */
object DisplayAmounts {
    private val locale = Locale.forLanguageTag("pt-BR")

    private fun moneyDecimal(value: BigDecimal): String = NumberFormat.getNumberInstance(locale).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
        roundingMode = RoundingMode.HALF_UP
    }.format(value).let { "R$$it" }

    /**
     * BigDecimal.valueOf goes through the double's decimal text, so 0.125 rounds HALF_UP to
     * "R$0,13".
     */
    fun money(value: Double?): String = if (value == null || value.isInfinite() || value.isNaN()) "Não informado" else moneyDecimal(BigDecimal.valueOf(value))
    /**
     * The scale of 2 makes 12345 into 123.45, so the result is "R$123,45".
     */
    fun moneyCents(value: Long): String = moneyDecimal(BigDecimal.valueOf(value, 2))
    /** Compact Brazilian distance display: never more than 1/10 km by default. */
    fun distance(value: Double?, places: Int = 1): String = if (value == null || value.isInfinite() || value.isNaN()) "Não informado" else NumberFormat.getNumberInstance(locale).apply {
        // With no minimum digits, whole values drop the fraction: 12.0 gives "12Km", and 12.35
        // with one place gives "12,4Km".
        minimumFractionDigits = 0
        maximumFractionDigits = places.coerceIn(0, 4)
        roundingMode = RoundingMode.HALF_UP
    }.format(BigDecimal.valueOf(value)) + "Km"
}
