/*
 * Parses minute-precision dd/MM/uuuu HH:mm text to epoch milliseconds, returning null for invalid
 * dates. It then filters a package's rows to that range, newest first, and keeps only selected
 * keys that are still visible.
 */
package br.com.calvizo.app

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** Regras de datas, filtragem, ordenação e seleção do catálogo de capturas. */
object OfferCaptureCatalogueRules {
    private val format = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT)

    fun timestamp(text: String, zone: ZoneId = ZoneId.systemDefault()): Long? = runCatching {
        LocalDateTime.parse(text.trim(), format).atZone(zone).toInstant().toEpochMilli()
    }.getOrNull()

    /**
     * The end bound covers its whole minute, so rows up to end + 59999 ms pass.
     */
    fun visible(
        rows: List<OfferCaptureRecord>,
        pkg: String,
        start: Long?,
        end: Long?,
    ): List<OfferCaptureRecord> = rows
        .filter { it.pkg == pkg && (start == null || it.capturedAt >= start) &&
            (end == null || it.capturedAt < end + 60_000L) }
        .sortedByDescending { it.capturedAt }

    fun key(row: OfferCaptureRecord): String = row.decisionId ?: "${row.token}:${row.uri}"

    fun selection(selected: Set<String>, visible: List<OfferCaptureRecord>): Set<String> =
        selected.intersect(visible.map(::key).toSet())
}
