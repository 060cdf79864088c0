/*
 * Sums trip fares and estimated costs, withholding cost and net when any trip's cost is
 * unconfigured, non-finite or negative.
 */
package br.com.calvizo.app

data class TripFinancialTotals(
    val gross: Double,
    val cost: Double?,
    val unconfirmedCosts: Int
) {
    val net: Double?
        get() = cost?.let { gross - it }

    companion object {
        fun of(trips: List<TripResult>): TripFinancialTotals {
            val invalidCosts = trips.count {
                !it.costConfigured || !it.estimatedCost.isFinite() || it.estimatedCost < 0.0
            }
            val cost = if (invalidCosts == 0) {
                // An empty list gives cost 0.0, so net equals gross.
                trips.sumOf { it.estimatedCost }.takeIf { it.isFinite() }
            } else {
                null
            }
            return TripFinancialTotals(
                gross = trips.sumOf { it.fare },
                cost = cost,
                unconfirmedCosts = if (cost == null) invalidCosts.takeIf { it > 0 } ?: trips.size else 0
            )
        }
    }
}
