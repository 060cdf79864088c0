/*
 * Pure helpers for a decision history: they drop rows past a 30-day retention window, pick rows by
 * local calendar day in a caller-given zone, guard deletion with snapshot hashes, allow undo
 * within 30 seconds and build a plain-text report. No state is held, since every method gets its
 * rows, clock value and zone from the caller. For deletion, call canDelete before removing rows,
 * then pass the removed rows and the removal time to restorable.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

object DecisionHistoryRules {
    /**
     * 30·24·60·60·1000 = 2,592,000,000 ms, the 720 hours named in the report footer.
     */
    const val RETENTION_MS = 30L * 24L * 60L * 60L * 1_000L
    const val UNDO_MS = 30L * 1_000L
    val choices = setOf("accepted", "rejected", "selected", "offered")

    /**
     * A null, zero, negative or future timestamp never expires. With eventAt 1,000 and now
     * 2,592,001,000, the gap equals RETENTION_MS exactly, so the row counts as expired.
     */
    fun expired(eventAt: Long?, now: Long): Boolean =
        eventAt != null && eventAt > 0L && now >= eventAt && now - eventAt >= RETENTION_MS

    /**
     * Retention is judged on retentionUpperBound, not on eventAt or dateTimestamp.
     */
    fun retained(rows: List<DecisionHistoryEntry>, now: Long): List<DecisionHistoryEntry> =
        rows.filterNot { expired(it.retentionUpperBound, now) }

    fun day(row: DecisionHistoryEntry, zone: ZoneId): LocalDate? =
        row.dateTimestamp?.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }

    /**
     * lifecycleAt wins when present. Otherwise dateTimestamp is used, and a non-positive value
     * still gives null.
     */
    fun outcomeDay(row: DecisionHistoryEntry, zone: ZoneId): LocalDate? =
        (row.lifecycleAt ?: row.dateTimestamp)?.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }

    fun forDay(
        rows: List<DecisionHistoryEntry>,
        date: LocalDate,
        zone: ZoneId,
        choice: String? = null
    ): List<DecisionHistoryEntry> = rows.filter {
        // Rows with an unknown choice or no positive dateTimestamp are always left out, whatever
        // filter is given.
        it.choice in choices && day(it, zone) == date && (choice == null || it.choice == choice)
    }.sortedByDescending { it.dateTimestamp ?: 0L }

    fun selected(rows: List<DecisionHistoryEntry>, ids: Set<String>): List<DecisionHistoryEntry> =
        rows.filter { it.id in ids }

    fun fingerprint(serialized: String): String = MessageDigest.getInstance("SHA-256")
        .digest(serialized.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    fun canDelete(expected: List<DecisionHistoryEntry>, current: List<DecisionHistoryEntry>): Boolean {
        // An empty list or a repeated id rejects the whole batch.
        if (expected.isEmpty() || expected.map { it.id }.distinct().size != expected.size) return false
        return expected.all { row ->
            val matches = current.filter { it.id == row.id }
            // Each row must match exactly one current row by id and carry a non-null hash equal to
            // that row's. If any row changed since it was read, nothing is deletable.
            matches.size == 1 && row.choice in choices && row.snapshotHash != null && matches.single().snapshotHash == row.snapshotHash
        }
    }

    fun restorable(
        deleted: List<DecisionHistoryEntry>,
        current: List<DecisionHistoryEntry>,
        deletedAt: Long,
        now: Long
    ): List<DecisionHistoryEntry> {
        // The window is inclusive. With deletedAt 10,000, now 40,000 still restores but 40,001
        // does not, and a clock before deletedAt restores nothing.
        if (now < deletedAt || now - deletedAt > UNDO_MS) return emptyList()
        val existing = current.map { it.id }.toSet()
        // Ids already back in current are skipped, so restoring adds no duplicates. Rows that
        // expired in the meantime stay gone.
        return deleted.filter { it.id !in existing && !expired(it.retentionUpperBound, now) }
    }

    fun parseDay(value: String): LocalDate? = runCatching {
        // STRICT with uuuu rejects dates such as 31/02/2024 instead of adjusting them, and any
        // parse failure becomes null.
        LocalDate.parse(value, DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT))
    }.getOrNull()

    /**
     * NaN and infinities show the same fallback text as null.
     */
    fun money(value: Double?): String = value?.takeIf { it.isFinite() }?.let { DisplayAmounts.money(it) } ?: "Indisponível"

    fun number(value: Double?): String = value?.takeIf { it.isFinite() }
        ?.let { String.format(Locale.forLanguageTag("pt-BR"), "%.2f", it).trimEnd('0').trimEnd(',') } ?: "—"

    fun distance(value: Double?): String = DisplayAmounts.distance(value, 2)

    fun label(choice: String): String = when (choice) {
        "accepted" -> "Aceita"
        "rejected" -> "Recusada"
        "selected" -> "Interesse · aguarda confirmação"
        "offered" -> "Sem decisão confirmada"
        else -> "Oferta observada"
    }

    /**
     * Matching is by substring and checked in order, so any package containing a fragment takes
     * that name.
     */
    fun app(pkg: String): String = when {
        pkg.contains("ubercab") -> "Uber"
        pkg.contains("app99") -> "99"
        pkg == "manual" -> "Manual"
        else -> "Aplicativo de origem"
    }

    fun printLines(rows: List<DecisionHistoryEntry>, scope: String, zone: ZoneId, partial: Boolean, emittedAt: Long): List<String> = buildList {
        add("DRIVEMAX — HISTÓRICO DE ESCOLHAS")
        add("Emitido: ${Instant.ofEpochMilli(emittedAt).atZone(zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))}")
        add("Período e filtro: $scope · Fuso: ${zone.id}")
        add("${rows.size} registro(s) · ${if (partial) "HISTÓRICO PARCIAL" else "Registros disponíveis no filtro"}")
        rows.forEach { row ->
            add("")
            // When OfferOutcomeRules.label yields null, the choice label is shown.
            add("${app(row.packageName)} · ${OfferOutcomeRules.label(row.lifecycleState) ?: label(row.choice)}")
            add("Data: ${row.dateTimestamp?.let { Instant.ofEpochMilli(it).atZone(zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) } ?: "Não informada"}")
            if (row.eventAt == null) add("Legado: data original do evento não comprovada; data exibida é a última decisão disponível.")
            add("Valor ofertado: ${money(row.fare)} · ${distance(row.km)} · ${number(row.minutes)} min")
            add("Por km: ${money(row.perKm)} · Por hora: ${money(row.perHour)}")
            // takeIf turns the value to null without a cost snapshot, so money prints its
            // unavailable text.
            add("Custo estimado: ${money(row.estimatedCost.takeIf { row.hasCostSnapshot })}")
            add("Líquido estimado: ${money(row.estimatedBalance.takeIf { row.hasCostSnapshot })}")
            add("Base gravada por km: ${money(row.costPerKmUsed.takeIf { row.hasCostSnapshot })}")
        }
        // Fares are rounded to cents with HALF_UP and summed as BigDecimal, so 10.005 counts as
        // 10.01. Negative or non-finite fares are left out and set off the partial note.
        val fares = rows.mapNotNull { it.fare }.filter { it.isFinite() && it >= 0 }
            .map { BigDecimal.valueOf(it).setScale(2, java.math.RoundingMode.HALF_UP) }
        add("")
        add("Soma dos valores ofertados: ${money(fares.fold(BigDecimal.ZERO, BigDecimal::add).toDouble())}")
        if (fares.size != rows.size) add("Total parcial: existem valores indisponíveis.")
        val known = rows.filter { it.hasCostSnapshot }
        // Only rows with a cost snapshot are summed. A null value inside such a row is skipped
        // with no note.
        fun sum(value: (DecisionHistoryEntry) -> Double?) = known.mapNotNull(value)
            .map { BigDecimal.valueOf(it).setScale(2, java.math.RoundingMode.HALF_UP) }
            .fold(BigDecimal.ZERO, BigDecimal::add).toDouble()
        // With no snapshot rows the text says unavailable rather than showing a zero sum.
        add("Soma dos custos estimados: ${if (known.isEmpty()) "Indisponível" else money(sum { it.estimatedCost })}")
        add("Soma dos líquidos estimados: ${if (known.isEmpty()) "Indisponível" else money(sum { it.estimatedBalance })}")
        if (known.size != rows.size) add("Custos e líquidos parciais: base disponível em ${known.size} de ${rows.size} registro(s).")
        add("Ofertas não são receita recebida. Aceita não significa concluída. Sem comprovação bancária.")
        add("Custos são estimativas gravadas no evento. Registros legados sem base não foram recalculados.")
        add("Seleção, exclusões e retenção de 720 horas limitam o escopo. Finanças e pagamentos são separados.")
    }
}
