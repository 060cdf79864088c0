/*
 * Turns a precomputed financial snapshot into a display document for one report kind, made of
 * headline metrics, summary groups, compact groupings, a detailed table and notes. `financial`
 * first picks a totals set, then fills metrics and groups in one branch per kind and may narrow
 * the row list. It then builds table rows, adds journey-interval or receivable columns, groups the
 * events and assembles the notes. AGENDA builds and returns its own document from inside its
 * branch, and STATEMENT is handed to another projection. The helpers at the end turn providers,
 * event kinds, receivable states, dates and booleans into Portuguese display text.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.format.DateTimeFormatter

object ReportPresentationR363 {

    fun financial(snapshot: ReportFinancialSnapshotR363, kind: ReportKindR363): ReportDocumentR363 {
        // STATEMENT returns before any checks run. ZONES fails `require` with
        // IllegalArgumentException. An event filter on the snapshot is accepted only for
        // FINANCIAL, RECEIPTS and COSTS, so JOURNEY or AGENDA with an event filter also throws.
        if (kind == ReportKindR363.STATEMENT) return CashStatementR374.document(snapshot)
        require(kind != ReportKindR363.ZONES)
        require(snapshot.event == null || kind in setOf(ReportKindR363.FINANCIAL, ReportKindR363.RECEIPTS, ReportKindR363.COSTS))
        // JOURNEY reads `journeyTotals`. Every other kind reads `snapshot.totals`, and all later
        // metrics use `t`.
        val t = if (kind == ReportKindR363.JOURNEY) snapshot.journeyTotals else snapshot.totals
        val metrics = mutableListOf<ReportMetricR363>()
        val groups = mutableListOf<ReportGroupR363>()
        fun money(label: String, value: Long?, info: String = "", primary: Boolean = false) =
            metrics.add(ReportMetricR363(label, ReportValueR363.money(value), info, primary))
        // Yields null when either input is unknown or the denominator is zero or negative, so an
        // unknown cost is never shown as a rate. Division rounds to whole cents with HALF_EVEN:
        // 10000 / 2.5 gives 4000, and 25 / 2.0 = 12.5 gives 12. `longValueExact` throws
        // ArithmeticException if the quotient does not fit in a Long.
        fun ratio(cost: Long?, denominator: Double?) = if (cost == null || denominator == null || denominator <= 0.0) null else
            BigDecimal.valueOf(cost).divide(BigDecimal.valueOf(denominator), 0, RoundingMode.HALF_EVEN).longValueExact()
        // Adds the three primary result metrics shared by FINANCIAL and JOURNEY, in the order
        // revenue, costs, profit.
        fun result(revenueLabel: String) {
            money(revenueLabel, t.revenueCents, "Receita pela data do serviço; ofertas não são receita.", primary = true)
            money("Custos e descontos", t.costsAndDiscountsCents, "Gastos incorridos, taxas, estornos e reservas estimadas.", primary = true)
            // A null profit counts as 0 here, so it gets the "Lucro" label. Only a known negative
            // value switches to "Prejuízo".
            money(if ((t.profitCents ?: 0L) < 0L) "Prejuízo estimado" else "Lucro estimado", t.profitCents,
                if (t.partial) "Resultado parcial: há dados não informados." else "Com base nos custos informados.", primary = true)
        }
        // Any base other than GROSS or NET, null included, falls to the "base não informada"
        // label.
        val revenueLabel = when (t.revenueBase) {
            ReportMoneyBaseR363.GROSS -> "Faturei (bruto)"
            ReportMoneyBaseR363.NET -> "Faturei (líquido)"
            else -> "Faturei · base não informada"
        }
        // Fixes the 20 base columns. Every table row built below must put its cells in this exact
        // order; the journey and receivable rows address positions 0 to 14 by index.
        val financialColumns = listOf("Referência", "Origem", "Evento", "Data do serviço",
            "Data do pagamento", "Competência do gasto", "Vencimento", "Valor original informado",
            "Bruto conhecido", "Taxa conhecida", "Líquido conhecido", "Categoria", "Natureza", "Fonte",
            "Vínculo", "Valor considerado por natureza", "Tratamento no cálculo",
            "Vínculo de cobertura", "Devolução reduz receita?", "Afeta caixa?")
        // Both are vars: RECEIPTS and COSTS narrow `outputRows`, and `columns` is widened only
        // after the table rows exist (see below).
        var columns = financialColumns
        var outputRows = snapshot.rows
        val rate = "Taxas já refletidas no líquido"
        when (kind) {
            ReportKindR363.FINANCIAL -> {
                result(revenueLabel)
                money("Recebi no período", t.receivedCents, "Data em que entrou no caixa.")
                money("Falta receber", t.pendingCents, "Das corridas selecionadas, até a data de corte.")
                // The count uses the unfiltered `snapshot.rows`. The fee line depends on the
                // revenue base: with NET it shows `reportedFeesCents` under the "already
                // reflected" label, otherwise `feesCents` as retained fees.
                groups += ReportGroupR363("Como cheguei ao meu lucro", snapshot.rows.size, listOf(
                    (if (t.revenueBase == ReportMoneyBaseR363.NET) rate else "Taxas retidas") to ReportValueR363.money(if (t.revenueBase == ReportMoneyBaseR363.NET) t.reportedFeesCents else t.feesCents),
                    "Estornos de receita" to ReportValueR363.money(t.revenueRefundCents),
                    "Gastos incorridos" to ReportValueR363.money(t.operatingCostCents),
                    "Reservas estimadas" to ReportValueR363.money(t.reservesCents),
                    "Entradas menos saídas de caixa" to ReportValueR363.money(t.cashNetCents)))
                // Adds one group per provider, counting the rows whose provider id matches. All
                // groups are cut to the first eight when the document is built, so with the
                // summary group plus eight providers the last provider is dropped.
                snapshot.providers.forEach { provider ->
                    groups += ReportGroupR363(
                        provider(provider.provider),
                        snapshot.rows.count { it.provider == provider.provider },
                        listOf("Faturei" to ReportValueR363.money(provider.totals.revenueCents),
                            "Custos e descontos" to ReportValueR363.money(provider.totals.costsAndDiscountsCents),
                            "Lucro estimado" to ReportValueR363.money(provider.totals.profitCents)))
                }
            }
            ReportKindR363.JOURNEY -> {
                result(revenueLabel)
                metrics += ReportMetricR363("Tempo trabalhado", ReportValueR363.hours(t.workedMillis), "Inclui espera; exclui pausas; intervalos simultâneos não se somam.")
                metrics += ReportMetricR363("Quilômetros da jornada", ReportValueR363.number(t.workedKm?.toDouble(), " km"))
                // The ride count becomes null whenever any record lacks a proven count, so a
                // partial count is never shown as the total.
                metrics += ReportMetricR363("Corridas", ReportValueR363.number(t.rideCount.toDouble().takeIf { t.unknownRideCount == 0 }),
                    if (t.unknownRideCount > 0) "Há registros sem quantidade de corridas comprovada." else "")
                // Dividing milliseconds by 3,600,000 gives hours: 7,200,000 ms is 2.0 h, and a
                // profit of 5000 cents then yields 2500 per hour. Zero or unknown worked time
                // leaves the metric unknown.
                money("Lucro estimado por hora", ratio(t.profitCents, t.workedMillis?.div(3_600_000.0)))
                // Counts intervals with both ends known that overlap the half-open range
                // [startMillis, endExclusiveMillis). Unlike the interval list built after the
                // branches, this count does not check the cutoff.
                groups += ReportGroupR363("Jornadas do período", snapshot.workIntervals.count {
                    val start = it.start
                    val end = it.end
                    start != null &&
                        end != null &&
                        start < snapshot.range.endExclusiveMillis &&
                        end > snapshot.range.startMillis
                }, listOf(
                    "Horas totais" to ReportValueR363.hours(t.workedMillis),
                    "Distância total" to ReportValueR363.number(t.workedKm?.toDouble(), " km")))
            }
            // RECEIPTS groups are built from `snapshot.rows` before the row filter at the end of
            // this branch, so their counts include rows the table will not show.
            ReportKindR363.RECEIPTS -> {
                money("Recebi no período", t.receivedCents, "Recebimentos menos devoluções de caixa.", primary = true)
                money("Falta receber", t.pendingCents, "Até o corte; pagamento posterior não altera este saldo.", primary = true)
                money("Líquido das corridas", t.netRevenueCents, "Após taxas e estornos de receita.", primary = true)
                // These two metrics appear only when the value is not exactly zero.
                if (t.openingReceivableCents != 0L) money("Saldo anterior a receber", t.openingReceivableCents, "Corridas de períodos anteriores.")
                if (t.oldServiceReceiptsCents != 0L) money("Recebimentos de corridas antigas", t.oldServiceReceiptsCents)
                money("Gastos pagos", t.paidExpensesCents, "Despesas pagas menos reembolsos recebidos.")
                money("Entradas menos saídas", t.cashNetCents)
                snapshot.providers.forEach { provider -> groups += ReportGroupR363(provider(provider.provider), snapshot.rows.count { it.provider == provider.provider },
                    listOf("Recebido" to ReportValueR363.money(provider.totals.receivedCents), "A receber" to ReportValueR363.money(provider.totals.pendingCents))) }
                // The receipts table keeps receipts, revenue refunds and services. The rows are
                // later paired with receivables by position.
                outputRows = outputRows.filter { it.event in setOf(ReportEventKindR363.RECEIPT, ReportEventKindR363.REVENUE_REFUND, ReportEventKindR363.SERVICE) }
            }
            ReportKindR363.COSTS -> {
                money("Gastos pagos", t.paidExpensesCents, "Despesas pagas menos reembolsos recebidos.", primary = true)
                money("Reservas estimadas", t.reservesCents, "Estimativa; não é dinheiro pago.", primary = true)
                // Operating cost is known only when both incurred cost and reserves are known;
                // otherwise it stays null and so does the cost per kilometre.
                val operating = t.operatingCostCents?.let { cost -> t.reservesCents?.let { cost + it } }
                money("Custo operacional", operating, "Incorrido + reserva sem sobreposição comprovada.", primary = true)
                // Kilometres come from the journey when recorded, otherwise from the services'
                // distance. For example, 12000 cents over 300 km gives 40 cents per km. The info
                // text says which base was used.
                money("Custo por quilômetro", ratio(operating, (t.workedKm ?: t.km)?.toDouble()), if (t.workedKm != null) "Base: quilômetros registrados da jornada." else "Base: percurso informado dos serviços.")
                money(if (t.revenueBase == ReportMoneyBaseR363.NET) rate else "Taxas das plataformas", if (t.revenueBase == ReportMoneyBaseR363.NET) t.reportedFeesCents else t.feesCents)
                money("Estornos de receita", t.revenueRefundCents)
                outputRows = outputRows.filter { it.event in setOf(ReportEventKindR363.EXPENSE, ReportEventKindR363.EXPENSE_REFUND, ReportEventKindR363.RESERVE, ReportEventKindR363.FEE, ReportEventKindR363.REVENUE_REFUND) }
                // Only rows with an incurred date, plus expense refunds, are grouped. Each is
                // labelled by its category or, failing that, its event name, and dated by
                // `incurredAt`, else `paidAt`. These groups go into `groups`, so the eight-group
                // cap applies to them.
                groups += ReportGroupingR363.compact(outputRows.filter { it.incurredAt != null || it.event == ReportEventKindR363.EXPENSE_REFUND }.map { row ->
                    ReportGroupingR363.Event(row.category ?: event(row.event), row.consideredCents, row.incurredAt ?: row.paidAt, amountKind = "${event(row.event)} · considerado")
                })
            }
            // Both kinds are already excluded by the checks at the top, so reaching either branch
            // throws IllegalStateException.
            ReportKindR363.ZONES -> error("Use the zones projection")
            ReportKindR363.STATEMENT -> error("Use the cash statement projection")
            ReportKindR363.AGENDA -> {
                // Only confirmed appointments count, ordered by time, so the table, metrics and
                // groupings all share one chronological order.
                val appointments = snapshot.appointments.filter { it.confirmed }.sortedBy { it.at }
                metrics += ReportMetricR363("Compromissos", ReportValueR363.number(appointments.size.toDouble()), "No intervalo de 30 dias selecionado.", true)
                val expected = appointments.map { it.expectedInCents }
                val expectedOut = appointments.map { it.expectedOutCents }
                // If any appointment lacks a value, the whole total is null rather than a partial
                // sum. An empty list gives 0. `addExact` throws ArithmeticException on overflow.
                money("Entradas previstas", if (expected.any { it == null }) null else expected.filterNotNull().fold(0L, Math::addExact), "Não é faturamento nem recebimento.", true)
                money("Saídas previstas", if (expectedOut.any { it == null }) null else expectedOut.filterNotNull().fold(0L, Math::addExact), "Ainda não são gastos realizados.", true)
                val tableRows = appointments.map {
                    ReportTableRowR363(it.id, listOf(ReportValueR363.date(java.time.Instant.ofEpochMilli(it.at).atZone(snapshot.range.zone).toLocalDate()),
                        ReportValueR363.clock(java.time.Instant.ofEpochMilli(it.at).atZone(snapshot.range.zone).toLocalTime()), ReportValueR363(it.title),
                        ReportValueR363(it.customer), ReportValueR363.money(it.expectedInCents), ReportValueR363.money(it.expectedOutCents)))
                }
                // Each appointment yields an expected inflow and an expected outflow event.
                fun daily(): List<ReportGroupR363> = ReportGroupingR363.compact(appointments.flatMap {
                    // The label carries minute and title, so two appointments share a group only
                    // when both match.
                    val label = java.time.Instant.ofEpochMilli(it.at).atZone(snapshot.range.zone).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) + " · " + it.title
                    listOf(
                        ReportGroupingR363.Event(label, it.expectedInCents, it.at, null, 1, amountKind = "Entrada prevista"),
                        ReportGroupingR363.Event(label, it.expectedOutCents, it.at, null, 0, amountKind = "Saída prevista")
                    )
                })
                fun weekly(): List<ReportGroupR363> = ReportGroupingR363.compact(appointments.flatMap {
                    val date = java.time.Instant.ofEpochMilli(it.at).atZone(snapshot.range.zone).toLocalDate()
                    // Moves the date back to the Monday of its week: a Wednesday maps to the
                    // Monday two days earlier, and a Monday stays as is.
                    val week = date.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
                    // Inflow takes precedence: an appointment with a positive expected inflow is
                    // labelled as an inflow even if it also has an outflow. One with neither
                    // becomes a reminder.
                    val label = "Semana de " + week.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " · " +
                        if ((it.expectedInCents ?: 0L) > 0L) "Entrada prevista" else if ((it.expectedOutCents ?: 0L) > 0L) "Saída prevista" else "Lembrete"
                    listOf(
                        ReportGroupingR363.Event(label, it.expectedInCents, it.at, null, 1, amountKind = "Entradas previstas"),
                        ReportGroupingR363.Event(label, it.expectedOutCents, it.at, null, 0, amountKind = "Saídas previstas")
                    )
                })
                val compactGroups = daily()
                // The weekly view is produced only when there are more than eight appointments;
                // with eight or fewer it is empty.
                val weeklyGroups = if (appointments.size <= 8) emptyList() else weekly()
                // Returns straight away, so none of the shared row, interval or grouping code
                // below runs for AGENDA. Daily groups take the slot other kinds fill with
                // `groups`, and weekly groups the slot of the compact groups.
                return ReportDocumentR363(kind, snapshot.range, filter(snapshot), metrics, compactGroups,
                    weeklyGroups, listOf("Data", "Horário", "Compromisso", "Cliente", "Entrada prevista", "Saída prevista"),
                    tableRows, listOf("Valores agendados só entram como realizados após confirmação financeira. Previsão não é faturamento nem recebimento.",
                        "Dias sem compromissos não ocupam linhas.") + snapshot.notes, empty = appointments.isEmpty())
            }
        }
        // Builds one row per remaining `outputRow`, with the 20 cells in `financialColumns` order.
        // The refund column reads the row's revenue flag only for revenue refunds and shows a dash
        // for every other event.
        val rows = outputRows.map { row ->
            ReportTableRowR363(row.identity, listOf(
                ReportValueR363(row.identity), ReportValueR363(provider(row.provider)), ReportValueR363(rowEvent(row)),
                date(snapshot, row.serviceAt), date(snapshot, row.paidAt), date(snapshot, row.incurredAt),
                date(snapshot, row.dueAt), ReportValueR363.money(row.amountCents), ReportValueR363.money(row.grossCents), ReportValueR363.money(row.feeCents),
                ReportValueR363.money(row.netCents), ReportValueR363(row.category ?: "Não informada"), ReportValueR363(if (row.estimated) "Estimado" else "Registrado"),
                ReportValueR363(row.source), ReportValueR363(row.serviceId ?: "Não informado"), ReportValueR363.money(row.consideredCents),
                ReportValueR363(row.calculationNote ?: "—"), ReportValueR363(row.coverageKey ?: "Não informado"),
                if (row.event == ReportEventKindR363.REVENUE_REFUND) yesNo(row.affectsRevenue) else ReportValueR363("—"), yesNo(row.affectsCash)))
        }
        // Keeps intervals with both ends known that overlap the range and started at or before the
        // cutoff; this is the list later code asserts non-null on.
        val intervals = snapshot.workIntervals.filter {
            it.start != null &&
                it.end != null &&
                it.start!! < snapshot.range.endExclusiveMillis &&
                it.end!! > snapshot.range.startMillis &&
                it.start!! <= snapshot.cutoff
        }
        // Financial rows get seven dashes so they line up with the seven journey columns added
        // later; interval rows follow them.
        val tableRows = if (kind == ReportKindR363.JOURNEY) {
            rows.map { it.copy(cells = it.cells + List(7) { ReportValueR363("—") }) } +
                intervals.map { interval ->
                val start = maxOf(interval.start!!, snapshot.range.startMillis)
                // The cutoff is treated as inclusive, so `cutoff + 1` turns it into an exclusive
                // end like the range's. A cutoff inside the interval therefore also clips it.
                val end = minOf(interval.end!!, snapshot.range.endExclusiveMillis, snapshot.cutoff + 1)
                // Worked time is taken from `ReportFinancialCoreR363.workedMillis` for this single
                // interval, range and cutoff. The pause figure below is the clipped span minus
                // this value.
                val millis = ReportFinancialCoreR363.workedMillis(listOf(interval), snapshot.range, snapshot.cutoff)
                // Journey distance and cost are shown only when the interval lies wholly within the period.
                val whole = start == interval.start && end == interval.end
                // `columns` still holds the 20 base columns here, because it is widened only after
                // the table is built; the seven journey cells are then appended.
                ReportTableRowR363("work:" + interval.id, columns.indices.map { index ->
                    when (index) {
                        0 -> ReportValueR363(interval.id)
                        1 -> ReportValueR363(interval.provider?.let { provider(it) } ?: "Jornada geral")
                        2 -> ReportValueR363("Bloco de jornada")
                        11 -> ReportValueR363("Jornada")
                        12 -> ReportValueR363("Registrado")
                        13 -> ReportValueR363("WorkdayStore")
                        14 -> ReportValueR363(interval.id)
                        else -> ReportValueR363("—")
                    }
                } + listOf(
                    ReportValueR363.dateTime(start, snapshot.range.zone),
                    ReportValueR363.dateTime(end, snapshot.range.zone),
                    ReportValueR363.hours(millis),
                    ReportValueR363.hours(if (millis == null) null else end - start - millis),
                    ReportValueR363.number(interval.km?.toDouble()?.takeIf { whole }, " km"),
                    ReportValueR363.money(interval.costCents?.takeIf { whole }),
                    ReportValueR363("Não informada separadamente")))
            } } else if (kind == ReportKindR363.RECEIPTS) {
            // Pairing by position is valid only because `rows` was mapped one-to-one, in order,
            // from `outputRows`. Filtering either list alone would misalign the receivable
            // columns.
            val resolved = rows.zip(outputRows) { row, original ->
                val receivable = if (original.event == ReportEventKindR363.SERVICE) snapshot.receivables.filter { it.serviceId == original.serviceId }.singleOrNull() else null
                row.copy(cells = row.cells + listOf(
                    ReportValueR363(receivable?.let(::receiptState) ?: when (original.event) {
                        ReportEventKindR363.RECEIPT -> "Recebimento registrado"
                        ReportEventKindR363.SERVICE -> "Não informado"
                        else -> "Devolução registrada"
                    }),
                    ReportValueR363.money(receivable?.netReceivedCents), ReportValueR363.money(receivable?.outstandingCents),
                    ReportValueR363.money(receivable?.openingOutstandingCents)))
            }
            // Adds a row for each carried-forward balance whose opening amount is unknown, or that
            // has a positive opening or outstanding amount. One with an opening of 0 and nothing
            // outstanding is left out.
            resolved + snapshot.receivables.filter {
                it.carriedForward && (it.openingOutstandingCents == null || (it.openingOutstandingCents ?: 0L) > 0L || (it.outstandingCents ?: 0L) > 0L)
            }.map { receivable ->
                ReportTableRowR363("opening:" + receivable.serviceId, List(financialColumns.size) { index -> when (index) {
                    0 -> ReportValueR363(receivable.serviceId)
                    1 -> ReportValueR363(provider(receivable.provider))
                    2 -> ReportValueR363("Saldo anterior · não é receita deste período")
                    3 -> date(snapshot, receivable.serviceAt)
                    6 -> date(snapshot, receivable.dueAt)
                    7 -> ReportValueR363.money(receivable.openingOutstandingCents)
                    11 -> ReportValueR363("Saldo anterior")
                    12 -> ReportValueR363("Saldo inicial")
                    13 -> ReportValueR363("Histórico de serviços confirmados")
                    14 -> ReportValueR363(receivable.serviceId)
                    else -> ReportValueR363("—")
                } } + listOf(ReportValueR363(receiptState(receivable)), ReportValueR363.money(receivable.netReceivedCents),
                    ReportValueR363.money(receivable.outstandingCents), ReportValueR363.money(receivable.openingOutstandingCents)))
            }
        } else rows
        // Columns are widened only now, after the row lists above were built against the base
        // width.
        if (kind == ReportKindR363.RECEIPTS) columns = financialColumns + listOf("Situação até o corte", "Recebido até o corte", "Pendente até o corte", "Saldo inicial anterior")
        if (kind == ReportKindR363.JOURNEY) columns = financialColumns + listOf("Início no período", "Fim no período", "Trabalho incluindo espera", "Pausas registradas",
            "Distância registrada da jornada", "Custo registrado da jornada", "Espera separada")
        val groupingCandidates = when (kind) {
            // Only receivables not yet fully received or refunded are grouped, each amount being
            // what is still outstanding.
            ReportKindR363.RECEIPTS -> snapshot.receivables.filter {
                it.status != ReportReceivableStatusR363.RECEIVED && it.status != ReportReceivableStatusR363.REFUNDED
            }.map {
                val origin = if (it.carriedForward) "Saldo anterior · " else ""
                ReportGroupingR363.Event(
                    origin + provider(it.provider) + " · " +
                        (it.dueAt?.let {
                            Instant.ofEpochMilli(it).atZone(snapshot.range.zone)
                                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                        } ?: "Vencimento não informado") +
                        " · " + receiptState(it),
                    it.outstandingCents,
                    it.dueAt,
                    amountKind = "Saldo a receber"
                )
            }
            ReportKindR363.JOURNEY -> intervals.map {
                // The cost is attributed only when the interval lies wholly inside the range; the
                // start and end are clipped to the range and to the cutoff plus one.
                val attributableCost = it.costCents.takeIf { _ ->
                    it.start!! >= snapshot.range.startMillis && it.end!! <= snapshot.range.endExclusiveMillis
                }
                ReportGroupingR363.Event(
                    java.time.Instant.ofEpochMilli(maxOf(it.start!!, snapshot.range.startMillis))
                        .atZone(snapshot.range.zone)
                        .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                    attributableCost,
                    maxOf(it.start!!, snapshot.range.startMillis),
                    minOf(it.end!!, snapshot.range.endExclusiveMillis, snapshot.cutoff + 1)
                )
            }
            else -> outputRows.map { row ->
                val at = when {
                    // Cash events are dated by payment. Others use the service date, then the
                    // incurred date, then the payment date, and with none of these they go under
                    // "Sem data".
                    row.event in setOf(ReportEventKindR363.RECEIPT, ReportEventKindR363.REVENUE_REFUND, ReportEventKindR363.EXPENSE_REFUND) -> row.paidAt
                    else -> row.serviceAt ?: row.incurredAt ?: row.paidAt
                }
                val day = at?.let {
                    Instant.ofEpochMilli(it).atZone(snapshot.range.zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                } ?: "Sem data"
                ReportGroupingR363.Event(
                    day + " · " + provider(row.provider) + " · " + rowEvent(row),
                    row.consideredCents,
                    at,
                    amountKind = rowEvent(row) + " · considerado"
                )
            }
        }
        val compactGroups = ReportGroupingR363.compact(groupingCandidates)
        // Adds the unreconciled-journey note only for a non-empty journey report whose profit is
        // unknown.
        val partialJourney = kind == ReportKindR363.JOURNEY &&
            (t.profitCents == null) &&
            !snapshot.empty
        // Groups are capped at eight. The notes are the formatted cutoff, two fixed notes, the
        // optional journey note and then the snapshot's own notes.
        return ReportDocumentR363(kind, snapshot.range, filter(snapshot), metrics, groups.take(8), compactGroups,
            columns, tableRows, listOf("Corte: ${java.time.Instant.ofEpochMilli(snapshot.cutoff).atZone(snapshot.range.zone).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))}",
                "Receita: data do serviço. Caixa: data do pagamento. Repasses não duplicam receita. Valores desconhecidos não são zero.",
                "Grupos mostram valores considerados por natureza. Originais, cobertura e efeito no caixa permanecem completos no Excel.") +
                (if (partialJourney) listOf("Custo integral da jornada não conciliado. Lucro e rentabilidade permanecem não informados; custo da jornada não foi somado novamente.") else emptyList()) + snapshot.notes, empty = snapshot.empty)
    }

    /**
     * Order matters: a refund with `affectsRevenue == false` gets the cash-only label even if
     * `affectsCash` is also false. Null flags fall through to the plain revenue-refund label.
     * Expenses are split by whether an incurred date exists.
     */
    private fun rowEvent(row: ReportFinancialRowR363): String = when {
        row.event == ReportEventKindR363.REVENUE_REFUND && row.affectsRevenue == false -> "Devolução de adiantamento · só caixa"
        row.event == ReportEventKindR363.REVENUE_REFUND && row.affectsCash == false -> "Estorno compensado · sem saída de caixa"
        row.event == ReportEventKindR363.REVENUE_REFUND -> "Estorno de receita"
        row.event == ReportEventKindR363.EXPENSE -> if (row.incurredAt != null) "Gasto incorrido" else "Gasto pago"
        else -> event(row.event)
    }
    /**
     * Keeps three states, so an unknown flag is never shown as "Não".
     */
    private fun yesNo(value: Boolean?) = ReportValueR363(when (value) { true -> "Sim"; false -> "Não"; null -> "Não informado" })
    /**
     * A missing timestamp is shown as text instead of an empty date.
     */
    private fun date(snapshot: ReportFinancialSnapshotR363, at: Long?) =
        at?.let { ReportValueR363.dateTime(it, snapshot.range.zone) } ?: ReportValueR363("Não informado")
    /**
     * The snapshot's event filter is a string turned back into the enum; `valueOf` throws
     * IllegalArgumentException for a name that is not a constant.
     */
    private fun filter(s: ReportFinancialSnapshotR363) = "Origem: " +
        (s.provider?.let(::provider) ?: "Todas") + " · Evento: " +
        (s.event?.let { event(ReportEventKindR363.valueOf(it)) } ?: "Todos")
    /**
     * Several known ids, both package names and short codes, map to display names; any other id,
     * unknown ones included, becomes "Outros".
     */
    fun provider(id: String) = when (id) { "uber", "com.ubercab.driver" -> "Uber"; "99", "com.app99.driver" -> "99"; "private", "drivemax.private" -> "Particular"; "shared" -> "Geral · sem rateio"; else -> "Outros" }
    /**
     * Because this `when` is an expression over the enum, adding a new event kind fails to compile
     * until it gets a label here.
     */
    fun event(kind: ReportEventKindR363) = when (kind) {
        ReportEventKindR363.SERVICE -> "Serviço realizado"; ReportEventKindR363.RECEIPT -> "Recebimento"
        ReportEventKindR363.REVENUE_REFUND -> "Estornos / devoluções"; ReportEventKindR363.EXPENSE -> "Gasto"
        ReportEventKindR363.EXPENSE_REFUND -> "Reembolso de despesa"; ReportEventKindR363.RESERVE -> "Reserva estimada"
        ReportEventKindR363.CAPITAL_IN -> "Aporte"; ReportEventKindR363.LOAN_PRINCIPAL -> "Principal de empréstimo"
        ReportEventKindR363.OWN_TRANSFER -> "Transferência própria"; ReportEventKindR363.UNCLASSIFIED_INCOME -> "Entrada sem classificação"
        ReportEventKindR363.FEE -> "Taxa retida"
    }
    /**
     * An overdue receivable with a positive amount received is shown as partially paid and
     * overdue; a null amount counts as nothing received. Expected receivables are split by whether
     * the service was realized.
     */
    fun receiptState(receivable: ReportReceivableR363) = when (receivable.status) {
        ReportReceivableStatusR363.RECEIVED -> "Recebido"; ReportReceivableStatusR363.PARTIAL -> "Parcial"
        ReportReceivableStatusR363.OVERDUE -> if ((receivable.netReceivedCents ?: 0L) > 0L) "Parcial · vencido" else "Vencido"
        ReportReceivableStatusR363.REFUNDED -> "Estornado"; ReportReceivableStatusR363.UNKNOWN -> "Não informado"
        ReportReceivableStatusR363.EXPECTED -> if (receivable.realized) "Previsto a receber" else "Previsto · ainda não realizado"
    }
}
