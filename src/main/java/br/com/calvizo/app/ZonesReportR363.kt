/*
 * Builds a zone report from ride history and preferences, first clamping the cutoff to the current
 * time. The selected period and a learning window that ends at the cutoff are each aggregated
 * through ZonesHistoryR363, and selected groups are marked unqualified when the two windows
 * differ. Map areas are the eight zones with most rides plus the chosen zones, and the viewport is
 * fitted to them. Learning-window groups in the cutoff's context are compared against the current
 * zone and ranked, and fixed notices are added to the aggregation limitations.
 */
package br.com.calvizo.app

import java.time.Instant

object ZonesReportR363 {
    data class Report(
        val fromInclusive: Long, val untilExclusive: Long, val cutoff: Long, val timeZone: String,
        val groups: List<ZonesContextSummaryR363>, val learningGroups: List<ZonesContextSummaryR363>,
        val totals: ZonesTotalsR363, val withoutZone: List<ZonesContextSummaryR363>,
        val selectedAreas: List<ZonesAutoScaleR363.Area>, val mainAreas: List<ZonesAutoScaleR363.Area>,
        val viewport: ZonesAutoScaleR363.Frame?, val comparisons: List<ZonesComparisonR363>,
        val learningFromInclusive: Long, val limitations: List<String>,
        val demonstration: Boolean = false, val services: List<ZonesCompletedRideR363> = emptyList(),
        val refunds: List<ZonesRevenueRefundR363> = emptyList(), val costCoverageComplete: Boolean = true
    ) {
        /**
         * Main areas come first, so when an id appears in both lists distinctBy keeps the main
         * entry.
         */
        val mapAreas: List<ZonesAutoScaleR363.Area> get() = (mainAreas + selectedAreas).distinctBy { it.id }
        /**
         * Groups without a zone are skipped; two groups of zone A with 3 and 4 rides give A to 7.
         */
        val mapCounts: Map<String, Int> get() = groups.filter { it.zoneId != null }.groupBy { it.zoneId!! }.mapValues { entry -> entry.value.sumOf { it.rides } }
        val mapUnknownCountIds: Set<String> get() = groups.filter { it.zoneId != null && it.unknownRideCounts > 0 }.mapNotNull { it.zoneId }.toSet()
    }

    fun build(
        input: ZonesHistoryInputR363, preferences: ZonesPreferencesR363, now: Long,
        widthMm: Double = 180.0, heightMm: Double = 120.0, currentZoneId: String? = null,
        reposition: List<ZonesRepositionR363> = emptyList()
    ): Report {
        // A failed check throws IllegalArgumentException before any aggregation runs.
        require(preferences.valid() && now > 0L)
        // A cutoff later than now becomes now, and every later aggregation uses this copy.
        val cutoff = minOf(input.cutoff, now); val safe = input.copy(cutoff = cutoff)
        val selected = ZonesHistoryR363.aggregate(safe, preferences)
        val localDate = Instant.ofEpochMilli(cutoff).atZone(input.zone).toLocalDate()
        // With historyDays 7 and a cutoff on the 10th, the window starts at 00:00 on the 4th in
        // input.zone, so it covers seven calendar days including the cutoff day.
        val learningFrom = localDate.minusDays((preferences.config.historyDays - 1).toLong()).atStartOfDay(input.zone).toInstant().toEpochMilli()
        // The exclusive end cutoff + 1 keeps the cutoff millisecond itself inside the window.
        val learning = ZonesHistoryR363.aggregate(safe, preferences, learningFrom, cutoff + 1)
        // Grupos de um período diferente da janela de aprendizado são exportados marcados como fora dela.
        val learningIsFullWindow = safe.fromInclusive == learningFrom && minOf(safe.untilExclusive, cutoff + 1) == cutoff + 1
        // distinct keeps the reason code from being added twice to a group that already carries
        // it.
        val groups = if (learningIsFullWindow) selected.groups else selected.groups.map { it.copy(qualified = false, reasonCodes = (it.reasonCodes + "report_period_is_not_learning_window").distinct()) }
        // associateBy keeps the last area for a repeated id, so a valid preference area replaces
        // an input area with the same id.
        val areas = (input.areas + preferences.areas).filter { it.valid() }.associateBy { it.id }
        val selectedAreas = preferences.selectedIds.mapNotNull { areas[it] }.sortedBy { it.id }
        // Ties on ride count are ordered by zone id, and zones without a valid area are dropped
        // after take(8), so fewer than eight may remain.
        val main = groups.filter { it.zoneId != null && it.rides > 0 }.groupBy { it.zoneId!! }.entries
            .sortedWith(compareByDescending<Map.Entry<String, List<ZonesContextSummaryR363>>> { it.value.sumOf { group -> group.rides } }.thenBy { it.key })
            .take(8).mapNotNull { areas[it.key] }
        val context = ZonesHistoryR363.context(cutoff, input.zone, preferences.config.bandHours)
        val candidates = learning.groups.filter { it.context == context && it.zoneId != null }
        // Stays null when no zone is confirmed or the current zone has no group in this context.
        val current = candidates.firstOrNull { it.zoneId == currentZoneId }
        // Missing profit sorts last, and favorites break the remaining ties.
        val comparisons = candidates.filter { it.zoneId != currentZoneId }
            .map { ZonesSuggestionsR363.compare(it, current, reposition.firstOrNull { move -> move.fromZoneId == currentZoneId && move.toZoneId == it.zoneId }, preferences.config, cutoff) }
            .sortedWith(compareByDescending<ZonesComparisonR363> { it.opportunity }.thenByDescending { it.destination.profitCentsPerHour ?: Double.NEGATIVE_INFINITY }.thenByDescending { it.destination.favorite })
        val limitations = (selected.limitations + learning.limitations + listOfNotNull(
            if (selectedAreas.size < preferences.selectedIds.size) "Há zonas escolhidas sem coordenadas suficientes; não foram inventadas posições." else null,
            if (main.isEmpty()) "Sem localização vinculada a corridas concluídas. Ofertas OCR não foram usadas como atendimento financeiro." else null,
            if (currentZoneId == null) "Zona atual não confirmada; sugestões permanecem comparações históricas passivas." else null,
            "O histórico pessoal não representa demanda em tempo real nem garante ganhos futuros.",
            "Escala automática em projeção Web Mercator; escala física aproximada calculada na latitude central."
        )).distinct()
        // Refunds after the cutoff are left out and a repeated refund id is kept once.
        return Report(safe.fromInclusive, safe.untilExclusive, cutoff, input.zone.id, groups, learning.groups, selected.total, groups.filter { it.zoneId == null }, selectedAreas, main, ZonesAutoScaleR363.fit((main + selectedAreas).distinctBy { it.id }, widthMm, heightMm), comparisons, learningFrom, limitations, input.demonstration, selected.services, input.refunds.filter { it.at <= cutoff }.distinctBy { it.id }, input.costCoverageComplete)
    }
}
