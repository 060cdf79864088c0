/*
 * Holds the validation rules and code-to-label tables that AdminRepository uses. The maps keep
 * insertion order, and their keys are the codes that get sent. The validators return a Boolean or
 * null instead of throwing.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.util.UUID

object AdminRules {
    val modules = linkedMapOf(
        "premium" to "Premium",
        "copilot" to "Copiloto", "reports" to "Relatórios", "appearance" to "Aparência",
        "gps" to "GPS", "camera" to "Câmera da viagem"
    )
    val fuels = linkedMapOf(
        "gasolina" to "Gasolina",
        "etanol" to "Etanol", "flex" to "Flex", "diesel" to "Diesel", "gnv" to "GNV",
        "eletrico" to "Elétrico", "hibrido" to "Híbrido", "outro" to "Outro"
    )

    /**
     * The round-trip comparison rejects text that UUID.fromString accepts but does not write back
     * in the same form. Parse errors give false.
     */
    fun validId(value: String) =
        runCatching { UUID.fromString(value).toString().equals(value, ignoreCase = true) }.getOrDefault(false)
    fun validReason(value: String) = value.trim().length in 3..300
    fun validDays(value: String) = value.toIntOrNull()?.let { it in 1..365 } == true
    fun validYear(value: String) = value.toIntOrNull()?.let { it in 1950..2100 } == true
    /**
     * Requires "+55" followed by 10 or 11 digits, the first of which is nonzero.
     */
    fun validPhone(value: String) = Regex("^\\+55[1-9][0-9]{9,10}$").matches(value)
    fun cents(value: String): Long? {
        val text = value.trim()
        // Up to 7 integer digits plus an optional decimal part of 1 to 2 digits after a comma or
        // dot, so "1.234,56" is rejected. "9999999,99" passes this pattern but becomes 999999999,
        // which is above the 100000000 cap and yields null.
        if (!Regex("[0-9]{1,7}(?:[,.][0-9]{1,2})?").matches(text)) return null
        return runCatching { BigDecimal(text.replace(',', '.')).movePointRight(2).longValueExact() }
            .getOrNull()?.takeIf { it in 1L..100_000_000L }
    }
    fun money(cents: Long) = DisplayAmounts.moneyCents(cents)
}
