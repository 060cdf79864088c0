/*
 * Holds a period's record count with nullable known gross, cost, net, distance and minute totals,
 * each paired with counts of missing or unconfirmed entries.
 */
package br.com.calvizo.app

data class FinancialPeriodTotals(
    val count: Int,
    val knownGross: Double?,
    val missingFares: Int,
    val recordedCost: Double?,
    val net: Double?,
    val unconfirmedCosts: Int,
    val knownKm: Double?,
    val missingKm: Int,
    val knownMinutes: Double?,
    val missingMinutes: Int,
    val unconfirmedNets: Int = 0,
    val netSnapshotDisagreements: Int = 0,
)
