/*
 * Builds a driver summary from a financial period report and a workday report. The result is a set
 * of bilingual metrics whose help text shows the formula, the values used and, when a value is
 * missing, the reason. build filters financial rows by provider, deduplicates them by identity and
 * decides once whether the receipt data is complete. Every receipt metric, rate and breakdown cell
 * reads that decision and yields null rather than a partial figure. Workday metrics exist only
 * without a provider filter, and only when every day is closed, matches the report range and zone,
 * and is fully measured. textRows flattens a finished report into string rows.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object DriverSummaryR344Rules {
    /**
     * Key that providerOf substitutes for a missing or blank package name; providerLabel has no
     * case for it, so it is shown with the not-recorded label.
     */
    const val UNKNOWN_PROVIDER = "unknown"

    /**
     * Maps a package name to a display label. Null means no provider filter and gets the
     * all-providers label; any unlisted name, including UNKNOWN_PROVIDER, falls to the
     * not-recorded label.
     */
    fun providerLabel(provider: String?, english: Boolean = false): String =
        when (provider) {
            null -> if (english) "All" else "Todas"
            "com.ubercab.driver" -> "Uber"
            "com.app99.driver" -> "99"
            "drivemax.private" -> if (english) "Private trip" else "Viagem particular"
            "manual" -> "Manual"
            else -> if (english) "Provider not recorded" else "Origem não informada"
        }

    /**
     * Expands an anchor date into an inclusive range in the given zone: the day itself, its whole
     * calendar month, or its whole calendar year.
     */
    fun period(kind: SummaryPeriodR344, anchor: LocalDate, zone: ZoneId): FinancialPeriodRange =
        when (kind) {
            SummaryPeriodR344.DAY -> FinancialPeriodRange(anchor, anchor, zone)
            // lengthOfMonth covers 28, 29, 30 and 31 day months, so an anchor in a 30-day month
            // yields day 1 through day 30.
            SummaryPeriodR344.MONTH -> FinancialPeriodRange(
                anchor.withDayOfMonth(1), anchor.withDayOfMonth(anchor.lengthOfMonth()), zone
            )
            SummaryPeriodR344.YEAR -> FinancialPeriodRange(
                LocalDate.of(anchor.year, 1, 1), LocalDate.of(anchor.year, 12, 31), zone
            )
        }

    /**
     * Grouping key for provider filters and breakdowns; null or blank package names share
     * UNKNOWN_PROVIDER, so they form one group.
     */
    private fun providerOf(row: FinancialPeriodDetail): String =
        row.packageName?.takeIf { it.isNotBlank() } ?: UNKNOWN_PROVIDER

    /**
     * Returns null for NaN and both infinities, so neither ever reaches a metric as a number.
     */
    private fun finite(v: Double?): Double? = v?.takeIf { !it.isInfinite() && !it.isNaN() }

    private fun nonnegative(v: Double?): Double? = finite(v)?.takeIf { it >= 0.0 }

    /**
     * Null when either side is missing or the denominator is zero or negative, so zero rides or
     * hours give no value instead of infinity. For example, 120.0 over 8.0 gives 15.0, while 120.0
     * over 0.0 gives null.
     */
    private fun divide(numerator: Double?, denominator: Double?): Double? =
        if (numerator == null || denominator == null || denominator <= 0.0) null
        else finite(numerator / denominator)

    /**
     * BigDecimal.valueOf takes the shortest decimal form of the double, and trailing zeros are
     * then dropped without scientific notation: 12.50 prints as 12.5, 100.0 as 100, and null as a
     * dash.
     */
    private fun num(value: Double?): String =
        value?.let { BigDecimal.valueOf(it).stripTrailingZeros().toPlainString() } ?: "—"

    /**
     * Keeps one row per identity only when all its copies are equal. An identity whose copies
     * differ is dropped entirely, so neither version of conflicting data contributes.
     */
    private fun unique(rows: List<FinancialPeriodDetail>): List<FinancialPeriodDetail> =
        rows.groupBy { it.identity }.values.mapNotNull { group -> group.distinct().singleOrNull() }

    /**
     * True when any identity has copies that differ; exact duplicates are not a conflict here.
     */
    private fun conflict(rows: List<FinancialPeriodDetail>): Boolean =
        rows.groupBy { it.identity }.values.any { group -> group.distinct().size != 1 }

    /**
     * Returns the English text when english is set, else the Portuguese one; callers pass
     * Portuguese first.
     */
    private fun pick(english: Boolean, pt: String, en: String): String = if (english) en else pt

    /**
     * Appends metrics to out in a fixed order, then assembles the report with provider breakdowns,
     * day/provider breakdowns and notices. A provider argument filters receipts and events but
     * always disables the workday section.
     */
    fun build(
        financial: FinancialPeriodReport,
        workdays: WorkdayPeriodReport,
        provider: String? = null,
        english: Boolean = false
    ): SummaryReportR344 {
        // A null provider matches every row; otherwise rows are compared through providerOf, so
        // passing UNKNOWN_PROVIDER selects the rows without a package name.
        fun matches(row: FinancialPeriodDetail) = provider == null || providerOf(row) == provider
        // Only completedRows feed receipts; accepted, declined and the other event lists are
        // counted separately further down.
        val completed = financial.completedRows.filter(::matches)
        val unique = unique(completed)
        // Partial history or duplicate financial rows reported upstream count as a conflict even
        // when the filtered rows agree.
        val receiptConflict = financial.financialHistoryPartial ||
            financial.duplicateFinancialRows > 0 || conflict(completed)
        // Totals come from deduplicated rows only, so identities dropped for conflicts are absent;
        // the conflict flag still blocks the results in that case.
        val totals = FinancialPeriodRules.totals(unique)
        // Completeness needs no conflict, and every unique row must be completed, come from a
        // financial record, be timed inside the range and have a usable fare. Refunds may be
        // negative but must be finite; other rows must be zero or more. An empty list passes the
        // all check, so an empty filtered period counts as complete.
        val complete = !receiptConflict && unique.all {
            it.completed &&
                it.source == FinancialRecordSource.FINANCIAL_RECORD &&
                financial.range.contains(it.completedAt) &&
                (if (it.adjustmentKind == "refund") finite(it.fare) != null else nonnegative(it.fare) != null)
        }
        // gross and rides stay null whenever completeness fails, and that null flows into net and
        // into every rate that uses them.
        val gross = if (complete) totals.knownGross else null
        val rides = if (complete) totals.count.toDouble() else null
        // Only rows flagged countAsRide are physical trips for the ticket average; other receipt
        // rows add nothing to it.
        val physical = unique.filter { it.countAsRide }
        // A trip key is tripIdentity or, for identities starting with private:, the rest of the
        // identity. Rows with neither have no trip key and are left out of the trip sets and the
        // settlement map.
        fun physicalTrip(row: FinancialPeriodDetail): String? =
            row.tripIdentity ?: row.identity.takeIf { it.startsWith("private:") }?.removePrefix("private:")
        // physicalIds lets a refund match its exact original row, while physicalTrips lets
        // replenishments match by trip.
        val physicalIds = physical.map { it.identity }.toSet()
        val physicalTrips = physical.mapNotNull(::physicalTrip).toSet()
        // Maps each trip key to its completion time; if two physical rows share a key, toMap keeps
        // the later one in list order.
        val settlementAt = physical.mapNotNull { row ->
            physicalTrip(row)?.let { trip -> row.completedAt?.let { trip to it } }
        }.toMap()
        // Returns and refund replenishments that belong to trips finalized in this period.
        val ticketAmounts = if (!complete) emptyList() else unique.mapNotNull { row ->
            when {
                // A refund counts when its original row is itself a physical row of this period,
                // or when its original trip settled here and the refund is at or after that
                // settlement. A refund dated before the settlement is left out.
                row.adjustmentKind == "refund" -> {
                    // refundOriginal is resolved to a trip key the same way as physical rows, then
                    // to that trip's settlement time.
                    val close = row.refundOriginal?.let(::physicalTrip)?.let(settlementAt::get)
                    if (row.originalIdentity in physicalIds) row.fare
                    else if (close != null && row.completedAt?.let { it >= close } == true) row.fare
                    else null
                }
                // A plain row that replenishes a refund counts only for a trip settled in this
                // period.
                row.adjustmentKind == null && row.replenishesRefund && row.tripIdentity in physicalTrips -> row.fare
                else -> null
            }
        }
        // The sum needs every physical row to have a nonnegative amount: the received ride amount
        // when a receipt phase is set, else the fare. BigDecimal addition avoids binary rounding.
        // For example, trips of 30.0 and 20.0 with a refund of -5.0 give 45.0, and with 2 rides
        // the ticket average is 22.5.
        val receivedSum = if (complete && physical.all { nonnegative(if (it.receiptPhase != null) it.receivedRideAmount else it.fare) != null })
            (physical.mapNotNull { nonnegative(if (it.receiptPhase != null) it.receivedRideAmount else it.fare) } + ticketAmounts)
                .fold(BigDecimal.ZERO) { acc, v -> acc.add(BigDecimal.valueOf(v)) }
                .toDouble().let(::finite)
        else null
        // Distance is withheld if any row lacks km, so a partial sum is never shown as the total.
        val km = if (!complete || totals.missingKm > 0) null else totals.knownKm
        // Counted only when complete; a ride with a null recorded cost counts as missing, while a
        // zero cost does not.
        val missingCostRides = unique.count { it.countAsRide && it.recordedCost == null }.takeIf { complete }?.toDouble()
        val receiptSource = pick(english,
            "Recebimentos locais confirmados pelo motorista menos devoluções registradas, cada evento pela sua data. Estornos não multiplicam viagens, km, horas ou custos. Só o acerto final particular conta uma viagem; não é confirmação bancária. Ofertas e aceites não criam receita.",
            "Local driver-confirmed receipts less recorded returns, each event by its own date. Refunds do not multiply rides, distance, time or costs. Only the private final settlement counts a trip; not bank confirmation. Offers and acceptances do not create revenue.")
        val receiptFailure = pick(english,
            "Valores ou datas ausentes, conflitantes, registros financeiros duplicados ou histórico parcial impedem fechar o indicador.",
            "Missing or conflicting values/dates, duplicate financial records, or partial history prevent a complete metric.")
        // Prefix shared by every metric's help text: range start and end, zone id and provider
        // label.
        val scope = "${pick(english, "Período", "Period")}: ${financial.range.start} — ${financial.range.endInclusive}; ${financial.range.zone.id}. ${pick(english, "Origem", "Provider")}: ${providerLabel(provider, english)}. "
        val out = mutableListOf<SummaryMetricR344>()
        // Appends one metric to out. The value passes through finite, and the unavailable reason
        // is appended only when the resulting value is null.
        fun metric(
            id: String, group: String, title: String, value: Double?,
            format: SummaryMetricFormatR344, formula: String,
            values: String, source: String, reason: String = ""
        ) {
            val v = finite(value)
            out += SummaryMetricR344(id, group, title, v, format,
                scope + pick(english,
                    "Cálculo: ",
                    "Formula: ") + formula + "\n" + pick(english,
                    "Valores usados: ",
                    "Values used: ") + values + "\n" + source +
                    if (v == null) "\n" + pick(english,
                        "Indisponível: ",
                        "Unavailable: ") + reason else "")
        }

        // This uses the totals' gross. The ticket average below uses receivedSum instead, which
        // takes received ride amounts and only the returns tied to trips settled in the period.
        metric("received", "receipts", pick(english, "Recebido confirmado", "Confirmed receipts"), gross,
            SummaryMetricFormatR344.CURRENCY,
            pick(english,
                "Soma dos recebimentos únicos menos devoluções, cada um na sua data.",
                "Sum of unique receipts less returns, each by its own date."), pick(english,
                "Recebido = ",
                "Received = ") + num(gross), receiptSource, receiptFailure)
        metric("received_count", "receipts", pick(english, "Corridas recebidas", "Received rides"), rides,
            SummaryMetricFormatR344.COUNT,
            pick(english,
                "Contagem de viagens únicas finalizadas; cauções e acertos parciais contam zero.",
                "Count of unique finalized trips; advances and partial settlements count zero."), pick(english,
                "Corridas = ",
                "Rides = ") + num(rides), receiptSource, receiptFailure)
        // The ticket counts each finalized trip's total once; advances and
        // installments stay in cash on their own dates.
        metric("ticket_average", "receipts", pick(english, "Ticket médio recebido", "Average received fare"),
            divide(receivedSum, rides), SummaryMetricFormatR344.CURRENCY,
            pick(english,
                "Soma do total recebido das viagens finalizadas no período ÷ viagens finalizadas.",
                "Sum of total receipts for trips finalized in the period ÷ finalized trips."), "${num(receivedSum)} ÷ ${num(rides)}",
            "$receiptSource ${pick(english, "O total de cada viagem particular entra uma vez no acerto final. Cauções e parcelas continuam no caixa de suas datas, mas não viram outras viagens no ticket.", "Each private trip's total is included once at final settlement. Advances and installments remain in cash on their own dates but do not create additional trips in average fare.")}",
            "$receiptFailure ${pick(english, "Exige pelo menos uma corrida recebida.", "Requires at least one received ride.")}")
        metric("received_trip_km", "receipts", pick(english, "Km das corridas recebidas", "Received-ride distance"), km,
            SummaryMetricFormatR344.DISTANCE,
            pick(english,
                "Soma dos km registrados nas corridas recebidas.",
                "Sum of distance recorded on received rides."), pick(english,
                "Km das corridas = ",
                "Ride km = ") + num(km),
            "$receiptSource ${pick(english, "Não representa todo o odômetro da jornada; particulares só contribuem com km efetivamente informados.", "Does not represent the whole workday odometer; private rides contribute only explicitly recorded distance.")}",
            "$receiptFailure ${pick(english, "Há distância não informada.", "Distance is missing.")}")
        metric("missing_cost_records", "receipts", pick(english, "Corridas recebidas sem custo registrado", "Received rides without recorded cost"), missingCostRides, SummaryMetricFormatR344.COUNT,
            pick(english,
                "Contagem de corridas recebidas com custo desconhecido.",
                "Count of received rides whose cost is unknown."), num(missingCostRides),
            "$receiptSource ${pick(english, "Não confundir custo ausente com custo zero; não soma operações da jornada à mesma contagem.", "Missing cost is not zero; workday operations are not added to the same count.")}", receiptFailure)

        // Every workday must have a date inside the report range and share the report's zone; one
        // day outside the range fails the whole workday section.
        val workdayAligned = workdays.zone == financial.range.zone &&
            workdays.days.all { it.day != null && it.day in financial.range.start..financial.range.endInclusive }
        // Null dates take part in distinct as well, so two undated days also register as a
        // duplicate.
        val workdayDuplicateDate = workdays.days.map { it.day }.distinct().size != workdays.days.size
        val workdayFailed = workdays.journalUnavailable || workdays.total.missingJournal ||
            !workdayAligned || workdayDuplicateDate
        val workdaySource = pick(english,
            "Jornada geral de todas as plataformas: soma dos fechamentos diários. Km = último menos primeiro odômetro. Horas = fim menos início, incluindo intervalos entre operações e descontando pausas registradas.",
            "General workday across all providers: sum of daily spans. Distance = last minus first odometer. Hours = end minus start, including gaps between operations and excluding recorded pauses.")
        val costSource = pick(english,
            "Custo estimado = soma dos km de cada operação × custo/km congelado nela. Não usa o custo atual, não custa lacunas e não soma novamente os custos das corridas.",
            "Estimated cost = each operation's distance × its saved cost/km. Does not use today's rate, cost gaps, or add ride costs again.")
        // The section is unusable under any provider filter, on failure, with an open period or no
        // days, or when any day lacks periods, misses its journal, has open periods, or has
        // invalid km or a missing or negative duration.
        val workdayUnusable = provider != null || workdayFailed || workdays.total.openPeriods != 0 ||
            workdays.days.isEmpty() ||
            workdays.days.any { it.periods <= 0 || it.missingJournal || it.openPeriods != 0 ||
                nonnegative(it.km) == null || it.millis == null || it.millis < 0L }
        // Reasons are checked in priority order: provider filter, then missing or mismatched
        // records, then open periods, then the generic requirement. Only the first reason that
        // applies is shown.
        val workdayFailure = if (provider != null) pick(english,
            "A jornada não registra qual aplicativo utilizou cada km/hora. Nenhum rateio por plataforma foi inventado.",
            "The workday does not record which app used each km/hour. No provider allocation has been invented.") else
            if (workdayFailed) pick(english,
            "Faltam registros de jornada, ou o intervalo/fuso informado não corresponde ao relatório.",
            "Workday records are missing, or the supplied period/timezone does not match the report.") else
            if (workdays.total.openPeriods > 0) pick(english,
            "Há jornada aberta. Feche-a para consolidar os indicadores.",
            "A work period is open. Close it to finalize these metrics.") else pick(english,
            "Exige jornadas encerradas com distância e duração registradas; divisor deve ser maior que zero.",
            "Requires closed workdays with recorded distance and duration; the divisor must be greater than zero.")
        val period = if (!workdayUnusable) workdays.total else null
        // Each workday value is read only when the section is usable, and is still limited to
        // finite, nonnegative values.
        val workKm = if (!workdayUnusable) nonnegative(period?.km) else null
        val millis = if (!workdayUnusable) period?.millis?.takeIf { it >= 0L } else null
        // Converts milliseconds to hours: 27,000,000 ms gives 7.5 hours.
        val hours = millis?.let { it / 3_600_000.0 }
        // When the section is usable, every day has already passed these same checks and none
        // repeat a date, so this equals the number of distinct dates.
        val daysWorked = if (!workdayUnusable) workdays.days.count { it.day != null && it.periods > 0 && !it.missingJournal && it.openPeriods == 0 && nonnegative(it.km) != null && (it.millis ?: -1L) >= 0L }.toDouble() else null
        // Cost requires zero operations with unknown cost; otherwise it stays null rather than
        // treating unknowns as zero. With gross 300.0 and cost 210.0, net is 90.0.
        val cost = if (provider == null && !workdayUnusable && period?.unknownCosts == 0) nonnegative(period.cost) else null
        val net = if (gross != null && cost != null) finite(gross - cost) else null
        // Built even when cost is available; metric shows reasons only for null values.
        val costReason = workdayFailure + " ${pick(english, "Operações sem custo: ", "Operations without cost: ")}${workdays.total.unknownCosts}. ${pick(english, "Custos desconhecidos não viram zero.", "Unknown costs do not become zero.")}"
        metric("journey_km", "journey", pick(english, "Km rodados na jornada", "Workday distance"), workKm, SummaryMetricFormatR344.DISTANCE,
            pick(english,
                "Σ(odômetro final − inicial) de cada dia.",
                "Σ(final − initial odometer) for each day."), "km = ${num(workKm)}", workdaySource, workdayFailure)
        metric("journey_hours", "journey", pick(english, "Horas da jornada", "Workday hours"), hours, SummaryMetricFormatR344.DURATION,
            pick(english,
                "Σ(fim − início − pausas) ÷ 3.600.000.",
                "Σ(end − start − pauses) ÷ 3,600,000."), pick(english,
                "Horas = ",
                "Hours = ") + num(hours), workdaySource, workdayFailure)
        metric("worked_days", "journey", pick(english, "Dias trabalhados registrados", "Recorded workdays"), daysWorked, SummaryMetricFormatR344.COUNT,
            pick(english,
                "Datas distintas com jornada válida e encerrada.",
                "Distinct dates with valid closed workdays."), pick(english,
                "Dias = ",
                "Days = ") + num(daysWorked),
            "$workdaySource ${pick(english, "Não é o número de dias do calendário nem o número de operações.", "Not calendar days or number of operations.")}", workdayFailure)
        metric("journey_cost", "journey", pick(english, "Custo previsto da jornada", "Estimated workday cost"), cost, SummaryMetricFormatR344.CURRENCY,
            pick(english,
                "Σ(km da operação × custo/km registrado).",
                "Σ(operation km × recorded cost/km)."), pick(english,
                "Custo = ",
                "Cost = ") + num(cost), costSource, costReason)
        metric("journey_net", "journey", pick(english, "Lucro previsto da jornada", "Estimated workday profit"), net, SummaryMetricFormatR344.CURRENCY,
            pick(english,
                "Recebido − custo previsto da jornada.",
                "Received − estimated workday cost."), "${num(gross)} − ${num(cost)}", "$receiptSource $costSource", "$costReason $receiptFailure")

        // Each rate goes through divide, so a null input or a zero denominator makes the metric
        // unavailable. For example, received 300.0 over 7.5 hours gives 40.0 per hour.
        data class Rate(val id: String, val pt: String, val en: String, val numerator: Double?, val denominator: Double?, val format: SummaryMetricFormatR344, val formulaPt: String, val formulaEn: String)
        listOf(
            Rate("km_per_workday", "Média de km por dia trabalhado", "Average km per workday", workKm, daysWorked, SummaryMetricFormatR344.DISTANCE,
                "Km da jornada ÷ dias trabalhados registrados.",
                "Workday km ÷ recorded workdays."),
            Rate("hours_per_workday", "Média de horas por dia trabalhado", "Average hours per workday", hours, daysWorked, SummaryMetricFormatR344.DURATION,
                "Horas da jornada ÷ dias trabalhados registrados.",
                "Workday hours ÷ recorded workdays."),
            Rate("revenue_per_km", "Recebido por km rodado", "Received per workday km", gross, workKm, SummaryMetricFormatR344.CURRENCY,
                "Recebido ÷ km da jornada.",
                "Received ÷ workday km."),
            Rate("revenue_per_hour", "Recebido por hora de jornada", "Received per workday hour", gross, hours, SummaryMetricFormatR344.CURRENCY,
                "Recebido ÷ horas da jornada.",
                "Received ÷ workday hours."),
            Rate("net_per_hour", "Lucro previsto por hora", "Estimated profit per hour", net, hours, SummaryMetricFormatR344.CURRENCY,
                "Lucro previsto ÷ horas da jornada.",
                "Estimated profit ÷ workday hours."),
            Rate("rides_per_hour", "Corridas recebidas por hora", "Received rides per hour", rides, hours, SummaryMetricFormatR344.COUNT,
                "Corridas recebidas ÷ horas da jornada.",
                "Received rides ÷ workday hours.")
        ).forEach { item ->
            metric(item.id, "performance", pick(english, item.pt, item.en), divide(item.numerator, item.denominator),
                item.format, pick(english,
                    item.formulaPt,
                    item.formulaEn), "${num(item.numerator)} ÷ ${num(item.denominator)}", "$workdaySource $receiptSource", "$workdayFailure $receiptFailure")
        }
        // Net 90.0 over received 300.0 gives 30.0 percent; received of zero or less, or a null
        // net, gives null.
        val profitMargin = divide(net, gross)?.let { finite(it * 100.0) }
        metric("profit_margin", "performance", pick(english, "Margem de lucro previsto", "Estimated profit margin"), profitMargin, SummaryMetricFormatR344.PERCENT,
            pick(english,
                "Lucro previsto ÷ recebido × 100.",
                "Estimated profit ÷ received × 100."), "${num(net)} ÷ ${num(gross)} × 100", "$costSource $receiptSource",
            "$costReason ${pick(english, "Exige recebido maior que zero.", "Requires received amount greater than zero.")}")

        // Each category is counted on its own list, with no deduplication across categories.
        data class Event(val id: String, val pt: String, val en: String, val rows: List<FinancialPeriodDetail>, val datePt: String, val dateEn: String)
        listOf(
            Event("accepted", "Aceitas", "Accepted", financial.acceptedRows, "data do aceite", "acceptance date"),
            Event("declined", "Recusadas", "Declined", financial.declinedRows, "data original da oferta", "original offer date"),
            Event("expired", "Expiradas", "Expired", financial.expiredRows, "data da expiração", "expiry date"),
            Event("cancelled", "Canceladas", "Cancelled", financial.cancelledRows, "data do cancelamento", "cancellation date"),
            Event("unresolved", "Sem decisão confirmada", "No confirmed decision", financial.unresolvedRows, "data original da oferta", "original offer date")
        ).forEach { event ->
            val value = event.rows.filter(::matches)
            // The count is withheld when decision history is partial or any identity in the
            // category has differing copies; identical copies count once.
            val count = unique(value).size.toDouble().takeIf { !financial.choiceHistoryPartial && !conflict(value) }
            metric(event.id, "events", pick(english, event.pt, event.en), count, SummaryMetricFormatR344.COUNT,
                pick(english,
                    "Contagem de identidades únicas pela ",
                    "Count of unique identities by ") + pick(english,
                    event.datePt,
                    event.dateEn) + ".", num(count),
                pick(english,
                    "Eventos já resolvidos no relatório. Aceite pode coexistir com cancelamento; não some as categorias como total exclusivo e não infira recebimento.",
                    "Events already resolved in the report. Acceptance can coexist with cancellation; categories are not mutually exclusive and do not imply receipt."), pick(english,
                    "Histórico de decisões parcial ou conflitante.",
                    "Decision history is partial or conflicting."))
        }

        // Applies the report-level completeness rule to one provider or date group. Partial
        // history or duplicate financial rows blank every cell, while a conflict blanks only the
        // groups that hold a copy of the conflicting identity.
        val conflicted = completed.groupBy { it.identity }.filterValues { it.distinct().size != 1 }.keys
        // Builds the three receipt cells for one group. A row whose identity conflicts anywhere in
        // the filtered set blanks its group, which also catches differing copies that land in
        // different day groups.
        fun breakdown(rows: List<FinancialPeriodDetail>, day: LocalDate?, packageName: String): SummaryBreakdownR344 {
            val value = unique(rows)
            val incomplete = financial.financialHistoryPartial || financial.duplicateFinancialRows > 0 ||
                conflict(rows) || rows.any { it.identity in conflicted } || value.any {
                !it.completed || it.source != FinancialRecordSource.FINANCIAL_RECORD ||
                    !financial.range.contains(it.completedAt) ||
                    if (it.adjustmentKind == "refund") finite(it.fare) == null else nonnegative(it.fare) == null
            }
            // Per-group totals. Distance is withheld when any row lacks km, just as for the report
            // total.
            val grossCell = FinancialPeriodRules.totals(value)
            val value2 = if (incomplete) null else grossCell.knownGross
            val rides2 = if (incomplete) null else grossCell.count.toDouble()
            val km2 = if (incomplete || grossCell.missingKm > 0) null else grossCell.knownKm
            val context = scope +
                "${pick(english, "Data: ", "Date: ")}${day ?: pick(english, "Todo o período", "Entire period")}; ${pick(english, "Origem: ", "Provider: ")}${providerLabel(packageName, english)}. "
            // Like metric but with a fixed reason: the receipt failure text is appended when the
            // value is null.
            fun cell(id: String, title: String, value: Double?, format: SummaryMetricFormatR344, formula: String) =
                SummaryMetricR344(
                    id, "receipts", title, finite(value), format,
                    context + "${pick(english,
                        "Cálculo: ",
                        "Formula: ")}$formula\n${pick(english,
                        "Valor usado: ",
                        "Value used: ")}${num(finite(value))}\n$receiptSource" + if (value == null) "\n$receiptFailure" else "")
            return SummaryBreakdownR344(day, packageName, listOf(
                cell("received", pick(english, "Recebido", "Received"),
                    value2, SummaryMetricFormatR344.CURRENCY, pick(english,
                        "Soma dos recebimentos únicos da data/origem.",
                        "Sum of unique receipts for the date/provider.")),
                cell("received_count", pick(english, "Corridas recebidas", "Received rides"), rides2,
                    SummaryMetricFormatR344.COUNT, pick(english,
                        "Contagem de viagens únicas finalizadas; cauções e acertos parciais contam zero.",
                        "Count of unique finalized trips; advances and partial settlements count zero.")),
                cell("received_trip_km", pick(english, "Km das corridas recebidas", "Received-ride distance"), km2,
                    SummaryMetricFormatR344.DISTANCE, pick(english,
                        "Soma dos km registrados nessas corridas; não é odômetro da jornada.",
                        "Sum of distance recorded on these rides; not the workday odometer.")))
            )
        }
        // Provider breakdowns cover every filtered completed row, sorted by provider key.
        // Day/provider breakdowns keep only rows completed within the range, convert each
        // completion time to a local date in the range's zone, and sort by date, then provider.
        // The provider list comes from all details, not the filtered rows.
        return SummaryReportR344(financial.range, provider, out,
            completed.groupBy(::providerOf).toSortedMap().map { breakdown(it.value, null, it.key) },
            completed.filter { financial.range.contains(it.completedAt) }
                .groupBy { Pair(Instant.ofEpochMilli(it.completedAt!!).atZone(financial.range.zone).toLocalDate(), providerOf(it)) }
                .entries.sortedWith(compareBy({ it.key.first }, { it.key.second })).map { breakdown(it.value, it.key.first, it.key.second) },
            financial.details.map(::providerOf).distinct().sorted(), buildList {
                // The workday failure becomes a notice only without a provider filter, because any
                // filter always disables the workday section.
                if (!complete) add(receiptFailure)
                if (financial.choiceHistoryPartial) add(pick(english,
                    "Os eventos estão parciais; as contagens não foram tratadas como completas.",
                    "Events are partial; counts have not been treated as complete."))
                if (provider == null && workdayUnusable) add(workdayFailure)
            })
    }

    /**
     * Flattens the report into text rows with differing column counts. Notices have 2 columns,
     * metrics 5 (id, title, value, format name, help), provider cells 5 and day/provider cells 6.
     * Values go through num, so a missing value appears as a dash.
     */
    fun textRows(
        report: SummaryReportR344,
        english: Boolean = false
    ): List<List<String>> = buildList {
        report.notices.forEach { add(listOf(pick(english, "Aviso", "Notice"), it)) }
        report.metrics.forEach { add(listOf(it.id, it.title, num(it.value), it.format.name, it.help)) }
        report.providerRows.forEach { row -> row.metrics.forEach { add(listOf(providerLabel(row.provider, english), it.id, it.title, num(it.value), it.help)) } }
        report.dayProviderRows.forEach { row -> row.metrics.forEach { add(listOf(row.day.toString(), providerLabel(row.provider, english), it.id, it.title, num(it.value), it.help)) } }
    }
}
