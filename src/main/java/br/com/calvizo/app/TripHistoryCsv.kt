/*
 * Builds a semicolon-separated CSV of completed trips for pt-BR spreadsheets, one header plus one
 * row per TripResult, with every cell quoted and formula-guarded and every row, including the
 * last, ended by CRLF.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TripHistoryCsv {
    private val br = Locale.forLanguageTag("pt-BR")
    private val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", br)
    /**
     * pt-BR uses a comma decimal separator, so 12.5 becomes 12,50, which is why cells are split by
     * semicolons.
     */
    private fun decimal(value: Double) = String.format(br, "%.2f", value)

    // Quotes the value and prefixes formula-like text so spreadsheets do not evaluate it.
    private fun escape(value: String): String {
        // Negative numbers are guarded too, so -3,00 is written as '-3,00 inside quotes.
        val guarded = if (value.trimStart().firstOrNull() in listOf('=', '+', '-', '@')) "'" + value else value
        return "\"" + guarded.replace("\"", "\"\"") + "\""
    }

    private fun date(timestamp: Long?, zone: ZoneId): String =
        if (timestamp == null || timestamp <= 0L) "Data desconhecida (legado)" else try {
            formatter.format(Instant.ofEpochMilli(timestamp).atZone(zone))
        } catch (_: Exception) { "Data inválida" }

    fun export(trips: List<TripResult>, zone: ZoneId = ZoneId.systemDefault()): String {
        val header = listOf("Conclusão", "Valor bruto (R$)", "Distância total (km)", "Tempo total (min)", "Bruto por km", "Bruto por hora", "Bruto por minuto", "Custo estimado (R$)", "Saldo parcial (R$)", "Classificação")
        // Cost and balance cells stay empty when costConfigured is false.
        return (sequenceOf(header.joinToString(";", transform = ::escape)) + trips.map { r ->
            listOf(date(r.completedAt, zone), decimal(r.fare), decimal(r.totalKm), decimal(r.totalMin), decimal(r.perKm), decimal(r.perHour), decimal(r.perMin), if (r.costConfigured) decimal(r.estimatedCost) else "", if (r.costConfigured) decimal(r.estimatedBalance) else "", r.grade).joinToString(";", transform = ::escape)
        }).joinToString("\r\n") + "\r\n"
    }
}
