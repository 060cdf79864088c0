/*
 * Formats optional financial values for display in Brazilian Portuguese. It returns a fixed
 * placeholder when a value is null or non-finite, or, for dates, not positive.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object FinancialHistoryPresentation {
    fun money(value: Double?): String = value.takeIf { it != null && it.isFinite() }?.let(DisplayAmounts::money) ?: "Não informado"
    fun distance(value: Double?): String = value.takeIf { it != null && it.isFinite() }?.let(DisplayAmounts::distance) ?: "Não informado"
    fun number(value: Double?, places: Int = 1): String {
        if (value == null || !value.isFinite()) return "Não informado"
        // BigDecimal.valueOf uses the double's shortest decimal text, so with places 1, a value of
        // 0.15 rounds HALF_UP to 0,2 rather than 0,1 from its binary value.
        return NumberFormat.getNumberInstance(Locale.forLanguageTag("pt-BR")).apply { minimumFractionDigits = places; maximumFractionDigits = places; roundingMode = RoundingMode.HALF_UP }.format(BigDecimal.valueOf(value))
    }
    fun date(value: Long?, zone: ZoneId = ZoneId.systemDefault()): String {
        if (value == null || value <= 0L) return "Data não informada"
        // Catches Throwable so an out-of-range instant also falls back to the placeholder.
        return try { Instant.ofEpochMilli(value).atZone(zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm", Locale.forLanguageTag("pt-BR"))) } catch (e: Throwable) { "Data não informada" }
    }
    /**
     * Zero counts as net, not loss.
     */
    fun resultLabel(value: Double?): String = if (value != null && value.isFinite()) if (value < 0.0) "Prejuízo estimado" else "Líquido estimado" else "Resultado estimado"
}
