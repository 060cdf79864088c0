/*
 * Builds a day-by-day profitability report for a financial period by combining workday journal
 * records with the period's accepted, completed and declined rows. Journal records are kept when
 * their date parses and lies inside the range. Every distinct date from those records or from
 * in-range row timestamps becomes one row, in ascending order. A total row then sums the days and
 * turns each sum null when any day is unknown or the journal is unavailable.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate

object WorkdayPeriodReports {

    // Soma em BigDecimal para evitar erro de arredondamento acumulado
    private fun sum(values: List<Double>): Double =
        values.fold(BigDecimal.ZERO) { acc, value -> acc.add(BigDecimal.valueOf(value)) }.toDouble()

    fun build(
        report: FinancialPeriodReport,
        records: List<WorkdayRecord>,
        now: Long,
        journalUnavailable: Boolean = false
    ): WorkdayPeriodReport {
        val range = report.range

        // Data local do instante, somente se estiver dentro do período
        fun day(at: Long?): LocalDate? =
            at?.takeIf { range.contains(it) }?.let { Instant.ofEpochMilli(it).atZone(range.zone).toLocalDate() }

        // Registros do diário cuja data (válida) cai dentro do período
        val journal = records.filter { record ->
            val date = runCatching { LocalDate.parse(record.day) }.getOrNull()
            // Both range ends are inclusive, and records whose day fails to parse are dropped
            // instead of throwing.
            date != null && date >= range.start && date <= range.endInclusive
        }

        // A date appears even without a journal record. Declined rows are dated by offeredAt,
        // falling back to lastDecisionAt only when offeredAt is null.
        val dates = (journal.map { LocalDate.parse(it.day) } +
            report.acceptedRows.mapNotNull { day(it.acceptedAt) } +
            report.completedRows.mapNotNull { day(it.completedAt) } +
            report.declinedRows.mapNotNull { day(it.offeredAt ?: it.lastDecisionAt) })
            .distinct()
            .sorted()

        // If two journal records share a day, singleOrNull returns null, so that date is reported
        // as having no journal.
        val rows = dates.map { date ->
            val record = journal.singleOrNull { it.day == date.toString() }
            val operations = record?.operations ?: emptyList()
            val summary = record?.let { WorkdayDaySummary.record(it) }
            val open = if (record != null && record.hasOpenOperation) 1 else 0
            // Dia encerrado sem operações registradas conta como um período de custo desconhecido
            val closedWithoutOperations = record != null && operations.isEmpty() && record.final != null
            // For example, three operations with one missing cost per km give 1. A closed day with
            // no operations also gives 1.
            val unknownCosts = operations.count { it.costPerKmUsed == null } + (if (closedWithoutOperations) 1 else 0)
            val completed = report.completedRows.filter { day(it.completedAt) == date }
            val totals = FinancialPeriodRules.totals(completed)
            // Gross is kept only with no missing fares, a complete history and no duplicate
            // financial rows. Otherwise it is null.
            val knownGross = totals.knownGross?.takeIf {
                totals.missingFares == 0 && !report.financialHistoryPartial && report.duplicateFinancialRows == 0
            }
            // Reaching this branch with zero unknownCosts means every costPerKmUsed is non-null.
            // For example, 10 km at 0.5 plus 20 km at 0.4 gives 13.0.
            val cost = if (record != null && !closedWithoutOperations && open <= 0 && unknownCosts <= 0) {
                sum(operations.map { it.distance * it.costPerKmUsed!! })
            } else {
                null
            }
            WorkdayProfitabilityRow(
                date,
                operations.size + open + (if (closedWithoutOperations) 1 else 0),
                open,
                summary?.distance,
                summary?.intervalMillis(now),
                report.acceptedRows.count { day(it.acceptedAt) == date },
                totals.count,
                report.declinedRows.count { day(it.offeredAt ?: it.lastDecisionAt) == date },
                knownGross,
                cost,
                record == null || journalUnavailable,
                unknownCosts,
                summary?.initial,
                summary?.final,
                summary?.startedAt,
                summary?.endedAt
            )
        }

        // Total só é conhecido quando nenhuma linha tem valor desconhecido
        fun known(selector: (WorkdayProfitabilityRow) -> Double?): Double? {
            val values = rows.map(selector)
            // With no rows, this yields 0.0 rather than null, unless the journal is unavailable.
            return if (values.none { it == null } && !journalUnavailable) sum(values.filterNotNull()) else null
        }

        // Start, end and km readings are carried into the total only for a one-day range with
        // exactly one row.
        val daily = rows.singleOrNull()?.takeIf { range.start == range.endInclusive && !journalUnavailable }

        // Accepted, completed, declined and gross come from the report's own aggregates, not from
        // summing rows. Elapsed time follows the same all-known rule as known.
        val total = WorkdayProfitabilityRow(
            null,
            rows.sumOf { it.periods },
            rows.sumOf { it.openPeriods },
            known { it.km },
            if (rows.none { it.millis == null } && !journalUnavailable) rows.sumOf { it.millis!! } else null,
            report.accepted,
            report.completed,
            report.declined,
            report.completedTotals.knownGross?.takeIf {
                report.completedTotals.missingFares == 0 && !report.financialHistoryPartial &&
                    report.duplicateFinancialRows == 0
            },
            known { it.cost },
            rows.any { it.missingJournal } || journalUnavailable,
            rows.sumOf { it.unknownCosts },
            daily?.initialKm,
            daily?.finalKm,
            daily?.startedAt,
            daily?.endedAt
        )
        return WorkdayPeriodReport(rows, total, journalUnavailable, range.zone)
    }
}
