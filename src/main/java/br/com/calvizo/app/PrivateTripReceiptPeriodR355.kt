/*
 * Groups entries by trip, falling back to entry id, and sums amounts.
 */
package br.com.calvizo.app

data class PrivateTripReceiptPeriodR355(val entries: List<PrivateTripEntry>) {
    val byTrip=entries.groupBy{it.tripId?:it.id}
    val total=entries.sumOf{it.amount}
    fun amount(tripId:String): Double? = byTrip[tripId]?.sumOf{it.amount}
}
