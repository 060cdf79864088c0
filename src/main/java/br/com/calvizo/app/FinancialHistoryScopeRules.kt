/*
 * Turns removed financial records into a scope of affected timestamps, decides whether a local day
 * falls inside that scope, and picks the warning text. afterRemoval builds the scope, and
 * affectsDay and message later read it. Once a scope's unknownDates flag is set, every day counts
 * as affected.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object FinancialHistoryScopeRules {
    /**
     * Example: completedAt 0 and acceptedAt 5000 add 5000 and set unknownDates. Non-positive
     * values count as absent.
     */
    fun afterRemoval(previous: FinancialHistoryScope, removed: List<FinancialHistoryRemovalDates>): FinancialHistoryScope {
        if (removed.isEmpty()) return previous
        fun valid(value: Long?): Long? = value?.takeIf { it > 0 }
        val timestamps = previous.affectedTimestamps.toMutableSet()
        var unknown = previous.unknownDates
        removed.forEach { item ->
            val completed = valid(item.completedAt)
            val accepted = valid(item.acceptedAt)
            (completed ?: accepted)?.let { timestamps.add(it) }
            accepted?.let { timestamps.add(it) }
            if (completed == null) unknown = true
        }
        return FinancialHistoryScope(timestamps, unknown)
    }

    fun affectsDay(scope: FinancialHistoryScope, date: LocalDate, zone: ZoneId): Boolean {
        if (scope.unknownDates) return true
        return scope.affectedTimestamps.any { runCatching { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() == date }.getOrDefault(false) }
    }

    /**
     * unknownDates takes precedence over partial.
     */
    fun message(partial: Boolean, unknownDates: Boolean): String? = when {
        unknownDates -> "PARCIAL: houve exclusão de registros financeiros sem data de conclusão comprovada. Não é possível delimitar todos os dias afetados; os totais mostram somente os registros disponíveis."
        partial -> "PARCIAL: registros financeiros deste dia foram excluídos. Os totais mostram somente os registros disponíveis."
        else -> null
    }
}
