/*
 * Holds the fixed plan, slot and target keys, plus the helpers that validate commercial content
 * and time its publication. Schedule strings are ISO-8601 instants, and a blank string means no
 * bound.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.time.Instant

object CommercialRules {
    val plans = listOf("premium_monthly", "premium_semiannual", "premium_annual")
    val slots = linkedMapOf("welcome" to "Card de boas-vindas", "notice" to "Aviso", "banner" to "Banner de promoção")
    val targets = linkedMapOf("none" to "Sem botão", "plans" to "Planos", "help" to "Ajuda e suporte")

    /** A load is fresh for up to one minute after it happened. */
    fun fresh(loadedAt: Long, now: Long): Boolean = loadedAt >= 0 && now - loadedAt in 0..60_000

    /**
     * Moves server time forward by the time elapsed since the load. With loadedAt 1000 and elapsed
     * 31000, it adds 30 s. An age over 60 s or an unparseable time gives null.
     */
    fun publicationTime(serverTime: String, loadedAt: Long, elapsed: Long): Instant? =
        if (fresh(loadedAt, elapsed)) runCatching { Instant.parse(serverTime).plusMillis(elapsed - loadedAt) }.getOrNull() else null

    /** Parses a decimal amount into cents. */
    fun price(value: String): Int? {
        val normalized = value.trim().replace(',', '.')
        // The pattern allows up to five integer digits and two decimals, with a comma accepted.
        // "12,5" gives 1250, while "0" and "99999.99" fall outside the range and give null.
        if (!Regex("[0-9]{1,5}(\\.[0-9]{1,2})?").matches(normalized)) return null
        return runCatching { BigDecimal(normalized).movePointRight(2).intValueExact() }.getOrNull()?.takeIf { it in 1..1_000_000 }
    }

    fun color(value: String): Boolean = Regex("#[0-9A-Fa-f]{6}").matches(value)
    fun timestamp(value: String): Boolean = value.isBlank() || runCatching { Instant.parse(value) }.isSuccess
    fun schedule(start: String, end: String): Boolean = timestamp(start) && timestamp(end) && (start.isBlank() || end.isBlank() || Instant.parse(start) < Instant.parse(end))
    /**
     * The start is inclusive and the end exclusive, and an invalid schedule is never active.
     */
    fun active(enabled: Boolean, start: String, end: String, now: Instant): Boolean =
        enabled && schedule(start, end) && (start.isBlank() || !now.isBefore(Instant.parse(start))) && (end.isBlank() || now.isBefore(Instant.parse(end)))
}
