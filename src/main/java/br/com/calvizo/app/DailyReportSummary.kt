/*
 * Bundles integer counts, decimal totals and a list of report rows into one immutable value that
 * callers build and pass along as a unit.
 */
package br.com.calvizo.app

/**
 * Every field after rows has a default, so callers can pass only the first ten arguments. The
 * nullable totals stay null unless given, which keeps them apart from a real zero.
 */
data class DailyReportSummary(
    val accepted: Int,
    val pending: Int,
    val completed: Int,
    val km: Double,
    val minutes: Double,
    val gross: Double,
    val cost: Double,
    val perKm: Double,
    val perHour: Double,
    val rows: List<DailyReportRow>,
    val unconfirmedCosts: Int = 0,
    val historyPartial: Boolean = false,
    val historyUnknownDates: Boolean = false,
    val acceptedOffersBasis: Boolean = false,
    val incompleteAccepted: Int = 0,
    val receivedGross: Double? = null,
    val workdayKm: Double? = null,
    val workdayMillis: Long? = null,
    val unknownAcceptanceDates: Int = 0
)
