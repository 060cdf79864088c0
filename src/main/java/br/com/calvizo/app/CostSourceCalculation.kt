/*
 * Pairs a cost breakdown with its usage figures and derives revenue and a private-trip cost basis
 * from them.
 */
package br.com.calvizo.app

data class CostSourceCalculation(
    val costs: DriverCostBreakdownResult,
    val km: Double,
    val hours: Double,
    val driven: Double,
    val days: Double,
    val rows: List<Pair<String, Double>>,
    val profit: Double? = null,
    val workdaysPerWeek: Int? = null,
    val consumptionKmPerLiter: Double? = null
) {
    /**
     * Null when profit is null; otherwise monthly cost plus profit, e.g. 3000 + 1000 = 4000.
     */
    val revenue: Double? get() = profit?.let { costs.totalPerMonth + it }

    fun privateTripBasis(): PrivateTripCostBasis? {
        val basis = PrivateTripCostBasis(
            costs.fixedPerMonth,
            hours,
            costs.variablePerKm,
            costs.vehiclePayment?.referenceMonth
        )
        // Null unless the breakdown is economically complete and the basis is valid.
        return basis.takeIf { costs.economicComplete && it.isValid }
    }
}
