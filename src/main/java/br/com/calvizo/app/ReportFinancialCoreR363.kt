/*
 * Builds the period report from raw records in one pass. build first narrows every source to the
 * range, the cutoff and the optional provider. It then derives the display rows, one receivable
 * per service and a totals block for all providers and for each provider, and packs them into the
 * snapshot. period supplies the range, and netServiceCents, workedMillis and sum are shared
 * helpers. allocate is a standalone split of cents by weights.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

/**
 * Turns the report sources (services, cash events, costs, work intervals, appointments) into the
 * period snapshot: rows, totals, per-provider totals and receivables. Money is whole cents; a sum
 * with any unknown part is null and marks the snapshot partial instead of presuming zero.
 */
object ReportFinancialCoreR363 {
    /**
     * Only cash events of these kinds that also have affectsCash set take part in the net cash
     * total.
     */
    private val cashKinds = setOf(ReportEventKindR363.RECEIPT, ReportEventKindR363.EXPENSE, ReportEventKindR363.REVENUE_REFUND, ReportEventKindR363.EXPENSE_REFUND, ReportEventKindR363.CAPITAL_IN, ReportEventKindR363.LOAN_PRINCIPAL, ReportEventKindR363.OWN_TRANSFER, ReportEventKindR363.UNCLASSIFIED_INCOME)

    /** The local-date range of a report period around the anchor; CUSTOM runs from anchor to end. */
    fun period(kind: ReportPeriodR363, anchor: LocalDate, zone: ZoneId, end: LocalDate = anchor): FinancialPeriodRange = when (kind) {
        ReportPeriodR363.DAY -> FinancialPeriodRange(anchor, anchor, zone)
        // with(DayOfWeek.MONDAY) stays in the ISO week, so a Thursday anchor gives the Monday
        // three days earlier through the following Sunday.
        ReportPeriodR363.WEEK -> anchor.with(DayOfWeek.MONDAY).let { FinancialPeriodRange(it, it.plusDays(6), zone) }
        // The end is the next month's first day minus one, so a February in a leap year ends on
        // the 29th.
        ReportPeriodR363.MONTH -> anchor.withDayOfMonth(1).let { FinancialPeriodRange(it, it.plusMonths(1).minusDays(1), zone) }
        ReportPeriodR363.YEAR -> anchor.withDayOfYear(1).let { FinancialPeriodRange(it, it.plusYears(1).minusDays(1), zone) }
        // end defaults to anchor, so CUSTOM without an end is a single day.
        ReportPeriodR363.CUSTOM -> FinancialPeriodRange(anchor, end, zone)
    }

    /** The driver's part of a service: gross less the retained fee, or the amount itself when it is net or unknown. */
    fun netServiceCents(service: ReportServiceR363): Long? = when (service.base) {
        // Amount 5000 with fee 1250 gives 3750; a null amount or fee gives null, and subtractExact
        // throws on overflow.
        ReportMoneyBaseR363.GROSS -> service.amountCents?.let { amount -> service.feeCents?.let { Math.subtractExact(amount, it) } }
        ReportMoneyBaseR363.NET, ReportMoneyBaseR363.UNKNOWN -> service.amountCents
        // A mixed base has no single net value, so it yields null and makes any sum using it
        // unknown.
        ReportMoneyBaseR363.MIXED -> null
    }

    /**
     * Worked time inside the range and up to the cutoff. Overlapping intervals count once; an
     * interval's active time is prorated to its part inside the window. Null when any interval
     * lacks a start or end.
     */
    fun workedMillis(intervals: List<ReportWorkIntervalR363>, range: FinancialPeriodRange, cutoff: Long): Long? {
        // This early return also guarantees the non-null assertions below.
        if (intervals.any { it.start == null || it.end == null || it.end < it.start }) return null
        // Adding one to the cutoff makes the cutoff millisecond itself count while the range end
        // stays exclusive.
        val windowEnd = minOf(range.endExclusiveMillis, cutoff + 1)
        // covered only moves forward, since it is set only when end > start >= covered. Each
        // interval therefore starts no earlier than what is already counted.
        var covered = range.startMillis
        var total = 0L
        for (interval in intervals.sortedWith(ReportFinancialCoreR363WorkedMillisSortedByStart())) {
            // Intervals 0–100 and 50–150 in a window from 0 count 100, then the second starts at
            // 100 and adds 50, for a total of 150.
            val start = maxOf(interval.start!!, range.startMillis, covered)
            val end = minOf(interval.end!!, windowEnd)
            if (end <= start) continue
            val full = interval.end - interval.start
            // Active time is clamped to the interval's length; with none given, the whole clipped
            // span counts.
            val active = interval.activeMillis?.coerceIn(0L, full)
            // Full 100, active 60 and 50 inside the window give 60×50/100 = 30, rounded half up.
            total += if (active == null || full == 0L) end - start else BigDecimal.valueOf(active).multiply(BigDecimal.valueOf(end - start)).divide(BigDecimal.valueOf(full), java.math.RoundingMode.HALF_UP).toLong()
            covered = end
        }
        return total
    }

    /**
     * Splits cents over the keys in proportion to their weights; the leftover cents go to the
     * largest remainders, ties by key, so the parts always add back to the whole.
     */
    fun allocate(cents: Long, weights: Map<String, Long>): Map<String, Long> {
        // Zero and negative weights are dropped and their keys are absent from the result.
        val total = weights.values.filter { it > 0 }.sum()
        if (total <= 0L) return emptyMap()
        val shares = weights.filterValues { it > 0 }.map { (key, weight) ->
            val exact = BigDecimal.valueOf(cents).multiply(BigDecimal.valueOf(weight))
            // The remainder is exact minus base×total, kept in units of total so it can be
            // compared without division.
            val base = exact.divide(BigDecimal.valueOf(total), 0, java.math.RoundingMode.FLOOR).toLong()
            Triple(key, base, exact.subtract(BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(total))).toLong())
        }
        val order = ReportFinancialCoreR363AllocateThenBy(ReportFinancialCoreR363AllocateCompareByDescending<Triple<String, Long, Long>>())
        // Each floor loses less than one cent, so extra is below the number of shares. For 10
        // cents over three weights of 1, the bases are 3 each and extra is 1, so one key gets 4.
        val extra = (cents - shares.sumOf { it.second }).toInt()
        val bonus = shares.sortedWith(order).take(extra).map { it.first }.toSet()
        return shares.associate { it.first to it.second + if (it.first in bonus) 1 else 0 }
    }

    /**
     * An empty list sums to 0, and addExact throws instead of wrapping on overflow.
     */
    private fun sum(values: List<Long?>): Long? = if (values.any { it == null }) null else values.fold(0L) { acc, v -> Math.addExact(acc, v!!) }

    /**
     * These four kinds have a fixed sign; every other kind takes the event's own cashDirection.
     */
    private fun direction(event: ReportCashEventR363): Int = when (event.kind) {
        ReportEventKindR363.EXPENSE, ReportEventKindR363.REVENUE_REFUND -> -1
        ReportEventKindR363.RECEIPT, ReportEventKindR363.EXPENSE_REFUND -> 1
        else -> event.cashDirection
    }

    /**
     * Rows, receivables and totals all come from the same filtered lists, so the snapshot stays
     * consistent across its sections.
     */
    fun build(
        services: List<ReportServiceR363>,
        cashEvents: List<ReportCashEventR363>,
        costs: List<ReportCostR363>,
        workIntervals: List<ReportWorkIntervalR363>,
        appointments: List<ReportAppointmentR363>,
        range: FinancialPeriodRange,
        cutoff: Long,
        providerFilter: String? = null,
        eventFilter: String? = null,
        notes: List<String> = emptyList(),
        partial: Boolean = false,
    ): ReportFinancialSnapshotR363 {
        // A null timestamp is never inside, so records without a date drop out of the period.
        fun inside(at: Long?) = at != null && at in range && at <= cutoff
        fun wanted(provider: String?) = providerFilter == null || provider == providerFilter
        val allNotes = notes.toMutableList()
        // Copies of one id collapse when equal; differing copies are conflicts and are left out.
        val byId = services.groupBy { it.id }
        // Every extra copy counts, equal or conflicting, so three copies of one id add 2.
        val duplicateCount = byId.values.sumOf { (it.size - 1).coerceAtLeast(0) }
        val conflicts = byId.filterValues { it.distinct().size > 1 }.keys
        if (conflicts.isNotEmpty()) allNotes += "Há serviços com dados conflitantes para a mesma identidade; ficaram fora dos totais."
        // distinct relies on equality, so kept ids have identical copies and the first stands for
        // all.
        val uniqueServices = byId.filterKeys { it !in conflicts }.values.map { it.first() }
        val periodServices = uniqueServices.filter { inside(it.serviceAt) && wanted(it.provider) }
        val periodEvents = cashEvents.filter { inside(it.paidAt) && wanted(it.provider) }
        // Costs are dated by when they were incurred, falling back to when they were paid.
        val periodCosts = costs.filter { inside(it.incurredAt ?: it.paidAt) && wanted(it.provider) }
        // Intervals without a provider pass any provider filter. Any overlap with the window keeps
        // an interval, and workedMillis clips it later.
        val periodIntervals = workIntervals.filter { (providerFilter == null || it.provider == null || it.provider == providerFilter) && it.start != null && it.end != null && it.start < minOf(range.endExclusiveMillis, cutoff + 1) && it.end > range.startMillis }

        val rows = mutableListOf<ReportFinancialRowR363>()
        periodServices.forEach { s ->
            rows += ReportFinancialRowR363(s.id, s.source, s.provider, ReportEventKindR363.SERVICE, serviceAt = s.serviceAt, dueAt = s.dueAt,
                amountCents = s.amountCents, grossCents = s.grossCents, feeCents = s.feeCents, netCents = netServiceCents(s), serviceId = s.id,
                estimated = s.costIsEstimate, affectsRevenue = true, coverageKey = s.costCoverageKey, affectsCash = false)
            // The fee row's id is prefixed so it cannot equal its service's row id.
            if (s.base == ReportMoneyBaseR363.GROSS && (s.feeCents ?: 0L) > 0L) {
                rows += ReportFinancialRowR363("fee:" + (s.feeId ?: s.id), s.source, s.provider, ReportEventKindR363.FEE, serviceAt = s.serviceAt,
                    paidAt = s.feeAt, amountCents = s.feeCents, serviceId = s.id, affectsRevenue = true, affectsCash = false)
            }
        }
        periodEvents.forEach { e ->
            rows += ReportFinancialRowR363(e.id, e.source, e.provider, e.kind, paidAt = e.paidAt, amountCents = e.amountCents, serviceId = e.serviceId,
                category = e.displayDescription, affectsRevenue = e.affectsRevenue, affectsCash = e.affectsCash)
        }
        periodCosts.forEach { c ->
            rows += ReportFinancialRowR363(c.id, c.source, c.provider, if (c.reserve) ReportEventKindR363.RESERVE else ReportEventKindR363.EXPENSE,
                paidAt = c.paidAt, incurredAt = c.incurredAt, amountCents = c.amountCents, serviceId = c.serviceId, category = c.category,
                estimated = c.reserve, coverageKey = c.coverageKey, calculationNote = c.allocationMethod, affectsCash = false)
        }
        // The event filter compares enum names and narrows only the rows, not totals or
        // receivables.
        val shown = rows.filter { eventFilter == null || it.event.name == eventFilter }
            .sortedWith(ReportFinancialCoreR363BuildThenByIdentity(ReportFinancialCoreR363BuildCompareBy()))

        // Receipts are matched to their service by id; what is not yet received stays pending.
        val receivables = periodServices.map { s ->
            val due = netServiceCents(s)
            // Receipts and refunds come from all cash events up to the cutoff, not only those paid
            // inside the period.
            val receipts = cashEvents.filter { it.serviceId == s.id && it.kind == ReportEventKindR363.RECEIPT && it.paidAt <= cutoff }
            val refunds = cashEvents.filter { it.serviceId == s.id && it.kind == ReportEventKindR363.REVENUE_REFUND && it.paidAt <= cutoff }
            val received = sum(receipts.map { it.amountCents })
            val refunded = sum(refunds.map { it.amountCents })
            // Overpayment floors at zero rather than showing a negative balance.
            val outstanding = if (due == null || received == null) null else (due - received).coerceAtLeast(0L)
            // Order matters: due 3000, received 3000 and refunded 3000 is REFUNDED, not RECEIVED.
            // Received 1000 of 3000 is PARTIAL, and nothing received past dueAt is OVERDUE.
            val status = when {
                due == null || received == null -> ReportReceivableStatusR363.UNKNOWN
                refunded != null && refunded > 0L && refunded >= received && received > 0L -> ReportReceivableStatusR363.REFUNDED
                outstanding == 0L -> ReportReceivableStatusR363.RECEIVED
                received > 0L -> ReportReceivableStatusR363.PARTIAL
                s.dueAt != null && s.dueAt < cutoff -> ReportReceivableStatusR363.OVERDUE
                else -> ReportReceivableStatusR363.EXPECTED
            }
            // A service without serviceAt is never realized.
            ReportReceivableR363(s.id, s.provider, s.serviceAt, s.dueAt, due, received, outstanding, status, refunded, realized = (s.serviceAt ?: Long.MAX_VALUE) <= cutoff)
        }

        // Called once with null for the overall block and once per provider.
        fun totals(provider: String?): ReportTotalsR363 {
            fun mine(p: String) = provider == null || p == provider
            val svc = periodServices.filter { mine(it.provider) }
            val ev = periodEvents.filter { mine(it.provider) }
            val cs = periodCosts.filter { mine(it.provider) }
            val bases = svc.map { it.base }.distinct()
            val revenue = sum(svc.map { it.amountCents })
            // Only gross services have a fee to deduct; others add 0.
            val fees = sum(svc.map { if (it.base == ReportMoneyBaseR363.GROSS) it.feeCents else 0L })
            val refunds = sum(ev.filter { it.kind == ReportEventKindR363.REVENUE_REFUND && it.affectsRevenue }.map { it.amountCents })
            val operating = sum(svc.map { it.operatingCostCents })
            val costs = sum(cs.filter { !it.reserve }.map { it.amountCents })
            val reserves = sum(cs.filter { it.reserve }.map { it.amountCents })
            val paid = sum(ev.filter { it.kind == ReportEventKindR363.EXPENSE && it.affectsCash }.map { it.amountCents })
            // Reserves and paid expenses are reported but stay out of profit.
            val discounts = sum(listOf(fees, refunds, operating, costs))
            // Revenue 10000 less fees 2000, refunds 0, operating 1500 and costs 500 gives 6000.
            val profit = if (revenue == null || discounts == null) null else Math.subtractExact(revenue, discounts)
            val received = sum(ev.filter { it.kind == ReportEventKindR363.RECEIPT }.map { it.amountCents })
            val cash = ev.filter { it.affectsCash && it.kind in cashKinds }
            // An event with a negative amount, or with a cashDirection other than -1 or 1, becomes
            // null and makes the net unknown. This holds even when direction overrides the sign.
            val cashNet = sum(cash.map { e -> e.amountCents?.takeIf { it >= 0 && e.cashDirection in setOf(-1, 1) }?.let { Math.multiplyExact(it, direction(e).toLong()) } })
            val receivableRows = receivables.filter { mine(it.provider) }
            val pending = sum(receivableRows.map { it.outstandingCents })
            val serviceIds = uniqueServices.associateBy { it.id }
            // Looks up services among all unique ones, so period receipts for services dated
            // before the range count here.
            val oldReceipts = sum(ev.filter { e -> e.kind == ReportEventKindR363.RECEIPT && serviceIds[e.serviceId]?.serviceAt?.let { it < range.startMillis } == true }.map { it.amountCents })
            // Services dated before the range start owe their net due less receipts paid before
            // that start, floored at zero; undated services are left out.
            val openingReceivable = sum(uniqueServices.filter { mine(it.provider) && (it.serviceAt ?: Long.MAX_VALUE) < range.startMillis }.map { s ->
                val due = netServiceCents(s)
                val before = sum(cashEvents.filter { it.serviceId == s.id && it.kind == ReportEventKindR363.RECEIPT && it.paidAt < range.startMillis }.map { it.amountCents })
                if (due == null || before == null) null else (due - before).coerceAtLeast(0L)
            })
            val kmValues = svc.map { it.km }
            val intervals = periodIntervals.filter { provider == null || it.provider == null || it.provider == provider }
            // Only intervals lying wholly inside the window feed the worked km and cost.
            val whole = intervals.filter { it.start!! >= range.startMillis && it.end!! <= minOf(range.endExclusiveMillis, cutoff + 1) }
            // Any unknown sum in this list marks the block partial; gross revenue, km, worked time
            // and opening receivable do not.
            val sums = listOf(revenue, fees, refunds, operating, costs, reserves, paid, received, cashNet, pending)
            // The reported revenue and fee figures skip unknown amounts instead of going null. The
            // reported fees are null only when no fee is known at all.
            return ReportTotalsR363(
                revenueCents = revenue,
                revenueBase = when { bases.isEmpty() -> ReportMoneyBaseR363.UNKNOWN; bases.size == 1 -> bases.single(); else -> ReportMoneyBaseR363.MIXED },
                grossRevenueCents = sum(svc.map { it.grossCents }),
                reportedRevenueCents = svc.mapNotNull { it.amountCents }.fold(0L, Math::addExact),
                feesCents = fees,
                revenueRefundCents = refunds,
                operatingCostCents = operating,
                paidExpensesCents = paid,
                reservesCents = reserves,
                costsAndDiscountsCents = discounts,
                profitCents = profit,
                receivedCents = received,
                pendingCents = pending,
                cashNetCents = cashNet,
                openingReceivableCents = openingReceivable,
                oldServiceReceiptsCents = oldReceipts,
                rideCount = svc.sumOf { it.rideCount },
                km = if (kmValues.any { it == null }) null else kmValues.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) },
                workedMillis = workedMillis(intervals, range, cutoff),
                partial = partial || conflicts.isNotEmpty() || sums.any { it == null },
                empty = svc.isEmpty() && ev.isEmpty() && cs.isEmpty(),
                reportedFeesCents = svc.mapNotNull { it.feeCents }.takeIf { it.isNotEmpty() }?.fold(0L, Math::addExact),
                unknownRideCount = svc.count { it.amountCents == null },
                workedKm = whole.map { it.km }.let { values -> if (values.any { it == null }) null else values.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) } },
                workedCostCents = sum(whole.map { it.costCents }),
            )
        }

        // Providers come from period services, events and costs only, sorted, so each appears once
        // in the output.
        val providers = (periodServices.map { it.provider } + periodEvents.map { it.provider } + periodCosts.map { it.provider }).distinct().sorted()
        return ReportFinancialSnapshotR363(
            range = range,
            cutoff = cutoff,
            totals = totals(null),
            providers = providers.map { ReportProviderTotalsR363(it, totals(it)) },
            rows = shown,
            services = periodServices,
            cashEvents = periodEvents,
            workIntervals = periodIntervals.sortedWith(ReportFinancialCoreR363BuildSortedByStart()),
            appointments = appointments.filter { it.at in range && wanted(it.provider) },
            notes = allNotes.distinct(),
            duplicateCount = duplicateCount,
            conflictCount = conflicts.size,
            provider = providerFilter,
            event = eventFilter,
            receivables = receivables,
        )
    }
}
