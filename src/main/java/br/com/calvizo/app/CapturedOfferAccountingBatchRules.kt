/*
 * Turns a batch of captured offer rows into accounting entries all or nothing. The whole batch
 * gives null if it is empty, has more than MAX_OFFERS rows, repeats an id, holds any row that
 * canRegister refuses, or sums fare, km or minutes to a non-finite total.
 */
package br.com.calvizo.app

internal object CapturedOfferAccountingBatchRules {
    const val MAX_OFFERS = 1000

    fun entries(
        rows: List<DecisionHistoryEntry>,
        requestId: String,
        now: Long = System.currentTimeMillis()
    ): List<TripAccountingRules.Entry>? {
        if (rows.isEmpty() || rows.size > MAX_OFFERS) return null
        if (rows.map(DecisionHistoryEntry::id).distinct().size != rows.size) return null
        if (rows.any { row -> !CapturedOfferAccountingRules.canRegister(row, now) }) return null
        // The !! cannot fail here, because canRegister has already required result to be non-null
        // for every row.
        val results = rows.map { row -> CapturedOfferAccountingRules.result(row)!! }
        if (listOf(
                results.sumOf(TripResult::fare),
                results.sumOf(TripResult::totalKm),
                results.sumOf(TripResult::totalMin)
            ).any { !it.isFinite() }
        ) return null
        // Every entry shares requestId as its formId; each row's own id goes into linkId.
        return rows.mapIndexed { index, row ->
            TripAccountingRules.Entry(
                formId = requestId,
                result = results[index],
                completed = false,
                at = CapturedOfferAccountingRules.timestamp(row, now)!!,
                provider = row.packageName,
                linkId = row.id,
                sourceHash = row.snapshotHash
            )
        }
    }
}
