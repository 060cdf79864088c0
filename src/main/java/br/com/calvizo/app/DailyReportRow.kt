/*
 * Holds one numbered ride of a daily report with a subtotal.
 */
package br.com.calvizo.app

data class DailyReportRow(
    val number: Int,
    val ride: TripResult,
    val subtotal: Double
)
