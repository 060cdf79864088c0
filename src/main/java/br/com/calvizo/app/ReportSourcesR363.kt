/*
 * Groups the inputs a report is built from: trip, decision, quote, adjustment and workday lists,
 * plus optional raw finance and facts text with its scope.
 */
package br.com.calvizo.app

/**
 * Every field has a default (an empty list, null text or a false flag), so callers pass only the
 * sources they have.
 */
data class ReportSourcesR363(
    val completed:List<TripResult> = emptyList(),
    val pending:List<AcceptedRide> = emptyList(),
    val decisions:List<DecisionHistoryEntry> = emptyList(),
    val privateEntries:List<PrivateTripEntry> = emptyList(),
    val adjustments:List<WalletAdjustmentR359> = emptyList(),
    val quotes:List<PrivateTripQuote> = emptyList(),
    val workdays:List<WorkdayRecord> = emptyList(),
    val financeRaw:String? = null,
    val financeRecovery:String? = null,
    val financialScope:FinancialHistoryScope = FinancialHistoryScope(),
    val partial:Boolean = false,
    val refundProtectionRaw:String? = null,
    val rawFacts:String? = null,
    val factsOwner:String? = null,
    val factsUnconfirmed:Boolean = false,
    val financeScope:String? = null
)
