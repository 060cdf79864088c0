/*
 * Turns a profitability row and a period report into localized display text. fields yields
 * label/value pairs, and notes yields explanatory sentences. One boolean picks English over
 * Portuguese for every label, date pattern and note. Absent values become a "not recorded"
 * placeholder rather than zero, so missing data stays visible.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object WorkdayReportPresentation {
    fun fields(
        row: WorkdayProfitabilityRow,
        english: Boolean = false,
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Pair<String, String>> {
        fun tr(pt: String, en: String) = if (english) en else pt
        // Epoch milliseconds are shown in the given zone, which defaults to the system zone;
        // English uses year-first order and Portuguese uses day-first order.
        fun time(value: Long?) = value?.let {
            Instant.ofEpochMilli(it).atZone(zone)
                .format(DateTimeFormatter.ofPattern(if (english) "yyyy-MM-dd HH:mm" else "dd/MM/yyyy HH:mm"))
        } ?: tr("Não informado", "Not recorded")
        fun Double.money() = DisplayAmounts.money(this)
        fun Double.number() = DecisionHistoryRules.number(this)
        // This is the shared placeholder for null fields and the same text that time returns for a
        // missing timestamp.
        val unknown = tr("Não informado", "Not recorded")
        // The list order is the display order. Durations become whole hours plus zero-padded
        // minutes, dropping seconds, so 5,430,000 ms gives 1h30m; a null duration passes through
        // orEmpty and ifBlank to the placeholder. Rates per km and per hour use the money
        // formatter, while completed rides per hour and km per hour use the plain number
        // formatter.
        return listOf(
            tr("Jornadas", "Work periods") to row.periods.toString(),
            tr("Jornadas em aberto", "Open work periods") to row.openPeriods.toString(),
            tr("Tempo total do dia", "Daily time span") to row.millis?.let { "${it / 3_600_000}h${(it / 60_000 % 60).toString().padStart(2, '0')}m" }.orEmpty().ifBlank { unknown },
            tr("Km total do dia", "Daily distance span") to (row.km?.let { DisplayAmounts.distance(it, 2) } ?: unknown),
            tr("Aceitas", "Accepted") to row.accepted.toString(),
            tr("Concluídas", "Completed") to row.completed.toString(),
            tr("Recusadas", "Declined") to row.declined.toString(),
            tr("Receita contabilizada", "Recorded revenue") to (row.revenue?.money() ?: unknown),
            tr("Custo da jornada", "Work cost") to (row.cost?.money() ?: unknown),
            tr("Resultado da jornada", "Work net result") to (row.net?.money() ?: unknown),
            tr("Receita por km rodado", "Revenue per driven km") to (row.grossPerKm?.money() ?: unknown),
            tr("Receita por hora trabalhada", "Revenue per work hour") to (row.grossPerHour?.money() ?: unknown),
            tr("Líquido por hora trabalhada", "Net per work hour") to (row.netPerHour?.money() ?: unknown),
            tr("Concluídas por hora", "Completed per hour") to (row.ridesPerHour?.number() ?: unknown),
            tr("Km por hora trabalhada", "Km per work hour") to (row.kmPerHour?.number() ?: unknown),
            tr("Km inicial", "Initial km") to (row.initialKm?.let { DisplayAmounts.distance(it, 2) } ?: unknown),
            tr("Km final", "Final km") to (row.finalKm?.let { DisplayAmounts.distance(it, 2) } ?: unknown),
            tr("Início", "Start") to time(row.startedAt),
            tr("Término", "End") to time(row.endedAt)
        )
    }

    /**
     * The two method notes are always added first; the warnings after them depend on the report
     * total: missing journal data, any open period, and an unknown-cost count above zero, in that
     * order.
     */
    fun notes(report: WorkdayPeriodReport, english: Boolean = false): List<String> = buildList {
        add(
            if (english) {
                "Revenue uses completed rides. Cost sums only distance and rates recorded in each operation. No cost is assigned to gaps; ride costs are not added again."
            } else {
                "Receita usa corridas concluídas. Custo soma apenas os km e custos/km registrados em cada operação. Não atribuímos custos aos intervalos nem somamos novamente o custo das corridas."
            }
        )
        add(
            if (english) {
                "Total workday: last minus first odometer and end minus start of the day, including gaps and excluding recorded pauses. Multi-day totals sum daily spans."
            } else {
                "Jornada Total: km final menos km inicial; término menos início, da primeira à última jornada do dia. Inclui os intervalos entre elas e desconta as pausas registradas. Totais de vários dias somam os fechamentos diários."
            }
        )
        // Each condition adds its warning on its own, so several warnings can appear together.
        if (report.total.missingJournal) add(
            if (english) "Workday data is missing for active dates. Complete the records to assess profitability."
            else "Faltam dados de jornada em datas com atividade. Complete os registros para analisar a rentabilidade."
        )
        if (report.total.openPeriods > 0) add(
            if (english) "A work period is open. Close it to finalize period costs and indicators."
            else "Há jornada em aberto. Encerre-a para fechar os custos e indicadores do período."
        )
        if (report.total.unknownCosts > 0) add(
            if (english) "Some periods have no recorded cost/km. Missing costs were not treated as zero."
            else "Há jornadas sem custo/km registrado. Os custos ausentes não foram tratados como zero."
        )
    }
}
