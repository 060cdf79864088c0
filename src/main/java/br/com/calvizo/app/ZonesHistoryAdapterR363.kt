/*
 * Converts a financial report snapshot plus zone preferences into the input for zone history
 * analysis. Confirmed service records become completed rides, and complete work intervals are
 * kept. Refunds are split by whether their amount is known, and caller-supplied areas are merged
 * with saved ones. Along the way it collects Portuguese limitation notes for every gap it finds.
 * Those gaps also decide whether cost coverage is complete and whether qualification is allowed.
 */
package br.com.calvizo.app

object ZonesHistoryAdapterR363 {
    fun fromFinancial(
        snapshot: ReportFinancialSnapshotR363,
        preferences: ZonesPreferencesR363,
        areas: List<ZonesAutoScaleR363.Area> = emptyList(),
    ): ZonesHistoryInputR363 {
        // Service ids with a revenue-affecting refund up to the cutoff but no amount; their rides
        // get null net revenue rather than a guessed figure.
        val unknownRefundServices = snapshot.cashEvents
            .filter { it.kind == ReportEventKindR363.REVENUE_REFUND && it.affectsRevenue && it.paidAt <= snapshot.cutoff }
            .filter { it.amountCents == null }
            .mapNotNull { it.serviceId }
            .toSet()
        // A null event filter counts as selecting services; any other value except "SERVICE" (any
        // case) yields no rides.
        val serviceEvent = snapshot.event?.equals("SERVICE", ignoreCase = true) ?: true
        // Rides need a positive service time, so checkNotNull below cannot fail.
        val rides = snapshot.services
            .filter { serviceEvent && it.confirmed && (it.serviceAt ?: 0L) > 0L }
            .map { service ->
                ZonesCompletedRideR363(
                    id = service.id,
                    provider = service.provider,
                    serviceAt = checkNotNull(service.serviceAt),
                    netRevenueCents = if (service.id in unknownRefundServices) null else ReportFinancialCoreR363.netServiceCents(service),
                    costCents = service.operatingCostCents,
                    km = service.km,
                    zoneId = service.zoneId,
                    confirmed = service.confirmed,
                    source = service.source,
                    rideCount = service.rideCount,
                )
            }
        val work = snapshot.workIntervals.filter { interval ->
            val start = interval.start ?: return@filter false
            val end = interval.end ?: return@filter false
            val active = interval.activeMillis ?: return@filter false
            // Active time must fit inside the span: start 1000, end 4000 allows active 0..3000, so
            // 3500 drops the interval.
            start > 0L && end > start && active in 0..(end - start)
        }.map { interval ->
            ZonesWorkIntervalR363(interval.id, checkNotNull(interval.start), checkNotNull(interval.end), interval.zoneId, ZonesIntervalKindR363.WORK, checkNotNull(interval.activeMillis))
        }
        val rows = snapshot.rows
        // Expense or reserve rows with no service link and a nonzero amount (null counts as zero)
        // mean some costs cannot be attributed to a zone.
        val unallocatedCosts = rows.any { row ->
            (row.event == ReportEventKindR363.EXPENSE || row.event == ReportEventKindR363.RESERVE) && row.serviceId == null && (row.amountCents ?: 0L) != 0L
        }
        val notes = buildList {
            addAll(snapshot.notes)
            if (!serviceEvent) add("O filtro de evento não seleciona serviços realizados; recebimentos ou despesas não foram convertidos em corridas de uma zona.")
            // Fires when the validity filter dropped at least one interval.
            if (snapshot.workIntervals.size != work.size) add("Há jornadas sem limites de horário completos; horas por zona permanecem parciais.")
            if (unknownRefundServices.isNotEmpty()) add("Há estornos sem valor informado; receitas afetadas permanecem não informadas.")
            if (snapshot.cashEvents.any { it.kind == ReportEventKindR363.REVENUE_REFUND && it.affectsRevenue && it.paidAt <= snapshot.cutoff && it.serviceId == null }) add("Há estorno sem vínculo de serviço; nenhuma zona foi presumida para ele.")
            // Differs when confirmed services lacked a positive service time and were skipped.
            if (serviceEvent && rides.size != snapshot.services.count { it.confirmed }) add("Há serviços confirmados sem data de serviço; não foram colocados em dias inventados.")
            if (unallocatedCosts) add("Há custos comuns sem rateio por zona. Lucros vinculados são parciais; deslocamentos não recebem sugestão qualificada.")
            // Only added while no zone corrections exist, even if rides still lack zones.
            if (snapshot.services.any { it.zoneId == null } && preferences.corrections.isEmpty()) add("O histórico financeiro atual não grava coordenadas. Corrija a zona de uma corrida quando souber; OCR não é comprovação geográfica do atendimento.")
        }
        return ZonesHistoryInputR363(
            fromInclusive = snapshot.range.startMillis,
            untilExclusive = snapshot.range.endExclusiveMillis,
            cutoff = snapshot.cutoff,
            zone = snapshot.range.zone,
            rides = rides,
            workIntervals = work,
            areas = areas + preferences.areas,
            refunds = snapshot.cashEvents
                .filter { it.kind == ReportEventKindR363.REVENUE_REFUND && it.affectsRevenue && it.serviceId != null && it.amountCents != null && it.paidAt <= snapshot.cutoff }
                .map { checkNotNull(it.amountCents).let { amountCents -> ZonesRevenueRefundR363(it.id, checkNotNull(it.serviceId), it.paidAt, amountCents) } },
            limitations = notes,
            costCoverageComplete = !snapshot.partial && !unallocatedCosts,
            qualificationAllowed = !unallocatedCosts,
        )
    }
}
