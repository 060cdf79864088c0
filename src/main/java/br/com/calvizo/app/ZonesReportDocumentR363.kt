/*
 * Converts a zones report into a report document made of metrics, summaries, per-zone detail
 * sections, a table with one row per completed service, notes and a map placeholder. Detail
 * sections come from buildGroup, which totals a group's values with sum so that one missing value
 * blanks that total instead of understating it. rate then turns per-hour and per-km profit into
 * whole cents. Per-service profit appears only when the report's cost coverage is complete.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

object ZonesReportDocumentR363 {
    fun build(report: ZonesReportR363.Report, period: FinancialPeriodRange, filterLabel: String): ReportDocumentR363 {
        // Groups with neither counted rides nor unknown counts are dropped. Sorting on label and
        // then context key after rides keeps the order fixed when ride counts tie.
        val totals = report.totals; val details = report.groups.filter { it.rides > 0 || it.unknownRideCounts > 0 }.sortedWith(compareByDescending<ZonesContextSummaryR363> { it.rides }.thenBy { it.label }.thenBy { it.context.key })
        val direct: (ZonesContextSummaryR363) -> ReportGroupR363 = { item -> buildGroup(listOf(item), "${item.label} · ${context(item.context)} · ${item.basis}") }
        // Four or fewer groups each get their own section. With more, the top three stay separate
        // and the rest merge, so seven groups give three sections plus one covering four.
        val detail = if (details.size <= 4) details.map(direct) else details.take(3).map(direct) + buildGroup(details.drop(3), "Demais zonas e horários")
        val summaries = listOf(ReportGroupR363("Principais zonas atendidas", report.mainAreas.size, listOf("Zonas" to ReportValueR363(report.mainAreas.buildNames("Não informado")))), ReportGroupR363("Minha preferência", report.selectedAreas.size, listOf("Selecionadas" to ReportValueR363(report.selectedAreas.buildNames("Nenhuma selecionada")))), ReportGroupR363("Como interpretar", report.services.size, listOf("Volume" to ReportValueR363("Quantidade de corridas concluídas; lotes sem quantidade permanecem identificados. Não define a melhor rentabilidade."), "Resultado" to ReportValueR363("Lucro/h inclui espera somente quando há intervalo observado e localizado."))))
        // Because map areas are added after the group labels, a map-area label wins when both
        // share an id.
        val zone = ZoneId.of(report.timeZone); val names = report.groups.mapNotNull { group -> group.zoneId?.let { id -> id to group.label } }.toMap() + report.mapAreas.associate { it.id to it.label }
        // Refunds are summed per service with addExact, which throws ArithmeticException on Long
        // overflow rather than wrapping.
        val refunds = report.refunds.groupBy { it.serviceId }.mapValues { rows -> rows.value.fold(0L) { total, refund -> Math.addExact(total, refund.cents) } }
        val rows = report.services.sortedWith(compareBy<ZonesCompletedRideR363> { it.serviceAt }.thenBy { it.id }).map { item ->
            val date = Instant.ofEpochMilli(item.serviceAt).atZone(zone)
            // For example, net 5000, refund 500 and cost 1200 give a profit of 3300 cents. Profit
            // is null if coverage is incomplete or either net or cost is missing.
            val refund = refunds[item.id] ?: 0L; val profit = if (report.costCoverageComplete && item.netRevenueCents != null && item.costCents != null) Math.subtractExact(Math.subtractExact(item.netRevenueCents, refund), item.costCents) else null
            // A ride count of zero or less is shown as an empty number rather than 0.
            ReportTableRowR363(item.id, listOf(ReportValueR363.date(date.toLocalDate()), ReportValueR363.clock(date.toLocalTime()), ReportValueR363(ReportPresentationR363.provider(item.provider)), ReportValueR363(item.zoneId?.let { names[it] } ?: "Sem zona"), ReportValueR363.money(item.netRevenueCents), ReportValueR363.money(refund), ReportValueR363.money(item.costCents), ReportValueR363.money(profit), ReportValueR363.number(item.km?.toDouble()), ReportValueR363.number(item.rideCount.takeIf { it > 0 }?.toDouble()), ReportValueR363(item.source)))
        }
        val notRideQuantity = report.withoutZone.any { it.unknownRideCounts > 0 }
        // The ride total is blanked whenever any ride count is unknown. Zones are counted as
        // distinct zone ids among groups with at least one ride.
        val metrics = listOf(ReportMetricR363("Corridas concluídas", ReportValueR363.number(if (totals.unknownRideCounts == 0) totals.rides.toDouble() else null), "Somente serviços confirmados; lotes sem quantidade não ganham contagem inventada.", true), ReportMetricR363("Zonas atendidas", ReportValueR363.number(report.groups.filter { it.rides > 0 }.mapNotNull { it.zoneId }.distinct().size.toDouble()), "Maior volume é diferente de melhor resultado financeiro.", true), ReportMetricR363("Corridas sem zona", ReportValueR363.number(if (notRideQuantity) null else report.withoutZone.sumOf { it.rides }.toDouble()), "Valores preservados na conciliação.", true))
        val columns = listOf("Data do serviço", "Hora", "Origem", "Zona", "Líquido antes de estornos", "Estornos de receita", "Custo vinculado", "Lucro estimado", "Km da corrida", "Corridas", "Fonte")
        val notes = listOf("Escala automática; enquadramento reúne áreas escolhidas e principais zonas de corridas concluídas.", "Base geográfica: OpenFreeMap · © OpenMapTiles · © OpenStreetMap. Histórico não é demanda em tempo real nem garantia de ganho.") + listOfNotNull(if (report.costCoverageComplete) null else "Custos comuns sem rateio: lucro por zona não informado; valores diretamente vinculados foram preservados.") + report.limitations
        val placeholder = if (report.viewport == null) "Sem localização suficiente. Corridas e valores permanecem em Sem zona." else "Mapa real aguardando renderização; nenhuma imagem de rua foi inventada."
        return ReportDocumentR363(ReportKindR363.ZONES, period, filterLabel, metrics, summaries, detail, columns, rows, notes, mapDescription = placeholder, empty = report.services.isEmpty())
    }

    /**
     * Uses the first three labels, or the fallback text when they join to blank. Five areas give
     * "A, B, C e outras 2 no mapa".
     */
    private fun (List<ZonesAutoScaleR363.Area>).buildNames(empty: String) = take(3).joinToString { it.label }.ifBlank { empty } + if (size > 3) " e outras ${size - 3} no mapa" else ""
    /**
     * DayOfWeek.of accepts only 1 to 7 and throws otherwise. A band starting at 18 and lasting 4
     * hours prints 18–22h, and the end hour is not wrapped past 24.
     */
    fun context(c: ZonesContextR363): String { val day = DayOfWeek.of(c.dayOfWeek).getDisplayName(TextStyle.SHORT, Locale("pt", "BR")); return "$day · %02d–%02dh".format(Locale.ROOT, c.bandStartHour, c.bandStartHour + c.bandHours) }
    // Null when any row lacks the value; otherwise an overflow-checked total.
    private fun sum(rows: List<ZonesContextSummaryR363>, value: (ZonesContextSummaryR363) -> Long?): Long? = if (rows.any { value(it) == null }) null else rows.fold(0L) { total, row -> Math.addExact(total, value(row)!!) }
    private fun buildGroup(rows: List<ZonesContextSummaryR363>, label: String): ReportGroupR363 {
        // Despite its name, hours holds summed milliseconds, and this sum has no overflow check.
        val profit = sum(rows) { it.profitCents }; val hours = if (rows.any { it.observedMillis == null }) null else rows.sumOf { it.observedMillis!! }
        val km = if (rows.any { it.rideKm == null }) null else rows.fold(BigDecimal.ZERO) { total, item -> total.add(item.rideKm!!) }
        // The headline count adds unknown counts to known rides. An unknown count overrides the
        // status, and a single row uses its own classification.
        val rides = rows.sumOf { it.rides + it.unknownRideCounts }; val status = if (rows.any { it.unknownRideCounts > 0 }) "Quantidade de corridas não informada" else rows.singleOrNull()?.classification ?: "Agrupamento conciliado"
        // Per-hour profit is profit × 3,600,000 / ms, so 3000 cents over 5,400,000 ms gives 2000
        // cents per hour. Both rates require a positive divisor.
        return ReportGroupR363(label, rides, listOf("Receita líquida após estornos" to ReportValueR363.money(sum(rows) { it.netRevenueCents }), "Custos vinculados" to ReportValueR363.money(sum(rows) { it.costCents }), (if ((profit ?: 0L) < 0L) "Prejuízo estimado" else "Lucro estimado") to ReportValueR363.money(profit), "Tempo observado, com espera" to ReportValueR363.hours(hours), "Lucro estimado/h" to rate(if (profit != null && hours != null && hours > 0L) profit.toDouble() * 3_600_000.0 / hours else null), "Lucro estimado/km" to rate(if (profit != null && km != null && km.signum() > 0) profit.toDouble() / km.toDouble() else null), "Situação" to ReportValueR363(status)))
    }
    /**
     * Infinite or NaN results become an empty value. Rounding is HALF_UP, and longValueExact
     * throws if the rounded value exceeds the Long range.
     */
    private fun rate(value: Double?): ReportValueR363 { val cents = value?.takeIf { it.isFinite() }?.let { BigDecimal.valueOf(it).setScale(0, RoundingMode.HALF_UP).longValueExact() }; return ReportValueR363.money(cents)}
}
